/*
 * Persists the app's AppState across two Android preference files and reads it back.
 * Conversations, providers and settings go to a plain file as JSON strings and primitive values,
 * while API keys go only to an encrypted file. load decodes tolerantly, so a bad entry is dropped
 * rather than failing the whole read, and old field layouts are still understood. save writes the
 * plain file first and then the encrypted one, committing each synchronously and throwing
 * IllegalStateException if either commit fails. Each private encode extension writes the fields
 * that the matching decode function reads.
 */
package com.nordarel.tt

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

internal class AppStorage(context: Context) {
    init {
        // Runs on every construction, so the "tera_install" preference file is removed whenever an
        // AppStorage is created.
        context.deleteSharedPreferences("tera_install")
    }

    private val prefs = context.getSharedPreferences("tera_state", Context.MODE_PRIVATE)

    /**
     * Holds entries named "key_" plus the provider enum name, along with "search_key". Preference
     * names and values are both encrypted with a Keystore-backed master key.
     */
    private val secrets = EncryptedSharedPreferences.create(
        context,
        "tera_secrets",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * A stored list that fails to parse or a secret that fails to decrypt is read as empty alone;
     * any other failure in loading yields a default AppState rather than crashing startup.
     */
    fun load(): AppState = runCatching {
        val providers = buildList {
            // A malformed stored string yields an empty list here instead of sending the whole
            // load into the AppState() fallback.
            val arr = runCatching { JSONArray(prefs.getString("providers", "[]")) }.getOrElse { JSONArray() }
            for (item in arr.objects()) {
                // Entries whose provider is missing or unknown are skipped; matching ignores case
                // through enumValueOrNull.
                val provider = item.optString("provider").enumValueOrNull<Provider>() ?: continue
                // The encrypted entry wins. An "apiKey" field in the JSON is used only as the
                // default when no secret exists, and a decryption failure gives "". Region
                // defaults to "us-west-2" for BEDROCK and to blank for every other provider.
                add(
                    ProviderConfig(
                        provider = provider,
                        model = item.optString("model", provider.defaultModel),
                        apiKey = runCatching { secrets.getString("key_${provider.name}", item.optString("apiKey")) }.getOrNull().orEmpty(),
                        region = item.optString("region", if (provider == Provider.BEDROCK) "us-west-2" else ""),
                        endpoint = item.optString("endpoint", provider.defaultEndpoint),
                    ),
                )
            }
        }

        val conversations = buildList {
            val arr = runCatching { JSONArray(prefs.getString("conversations", "[]")) }.getOrElse { JSONArray() }
            for (item in arr.objects()) {
                // Conversations marked NOTE, in any letter case, are skipped before any decoding.
                if (item.optString("kind").equals("NOTE", true)) continue
                // A conversation that fails to decode is dropped on its own. If none survive, a
                // single new Conversation is used, so the list is never empty, which first() below
                // depends on.
                runCatching { decodeConversation(item) }
                    .getOrNull()
                    ?.let(::add)
            }
        }.ifEmpty { listOf(Conversation()) }

        // The stored selection is kept only if it still names a loaded conversation; otherwise the
        // first conversation is selected.
        AppState(
            conversations = conversations,
            selectedId = prefs.getString("selected", null)?.takeIf { id -> conversations.any { it.id == id } }
                ?: conversations.first().id,
            providers = providers,
            summarizer = prefs.getString("summarizer", null)?.enumValueOrNull<Provider>(),
            sendOnEnter = prefs.getBoolean("sendOnEnter", true),
            debugLogging = prefs.getBoolean("debugLogging", false),
            selectedLanguage = prefs.getString("language", null)?.enumValueOrNull<LanguageOption>() ?: LanguageOption.SYSTEM,
            disclosureShown = prefs.getBoolean("disclosureShown", false),
            searchEnabled = prefs.getBoolean("search", true),
            searchApiKey = runCatching { secrets.getString("search_key", "") }.getOrNull().orEmpty(),
            notificationsEnabled = prefs.getBoolean("notifications", true),
            greetingEnabled = prefs.getBoolean("greeting", true),
            greetingHour = prefs.getInt("greetingHour", 8),
            greetingMinute = prefs.getInt("greetingMinute", 0),
        )
    }.getOrElse { AppState() }

    /**
     * The plain file is committed first. If that commit fails, check throws before the encrypted
     * file is touched.
     */
    fun save(state: AppState) {
        val providers = JSONArray()
        // apiKey is deliberately not written into this JSON; keys are stored only in the encrypted
        // file further down.
        state.providers.forEach { config ->
            providers.put(
                JSONObject().apply {
                    put("provider", config.provider.name)
                    put("model", config.model)
                    put("region", config.region)
                    put("endpoint", config.endpoint)
                },
            )
        }
        val conversations = JSONArray()
        state.conversations.forEach { conversations.put(it.encode()) }

        // Also removes "ttMessages" on every save. A null summarizer is written through putString
        // with null, which removes that preference, so load reads it back as null.
        check(
            prefs.edit()
                .putString("providers", providers.toString())
                .putString("conversations", conversations.toString())
                .remove("ttMessages")
                .putString("selected", state.selectedId)
                .putString("summarizer", state.summarizer?.name)
                .putBoolean("sendOnEnter", state.sendOnEnter)
                .putBoolean("debugLogging", state.debugLogging)
                .putString("language", state.selectedLanguage.name)
                .putBoolean("disclosureShown", state.disclosureShown)
                .putBoolean("search", state.searchEnabled)
                .putBoolean("notifications", state.notificationsEnabled)
                .putBoolean("greeting", state.greetingEnabled)
                .putInt("greetingHour", state.greetingHour)
                .putInt("greetingMinute", state.greetingMinute)
                .commit()
        ) { "无法保存 App 状态" }

        // Drop API keys of providers that are no longer configured.
        val activeSecrets = state.providers.map { "key_${it.provider.name}" }.toSet() + "search_key"
        // Only "key_" entries are candidates, so "search_key" is never pruned here. For example,
        // if BEDROCK was configured before and is not now, its "key_BEDROCK" entry is removed.
        val staleSecrets = secrets.all.keys.filter { it.startsWith("key_") && it !in activeSecrets }
        val editor = secrets.edit()
        staleSecrets.forEach(editor::remove)
        // Every configured provider's key is written, even when blank, so hasStoredSecret returns
        // true for it after a save.
        state.providers.forEach { editor.putString("key_${it.provider.name}", it.apiKey) }
        if (state.searchApiKey.isBlank()) editor.remove("search_key") else editor.putString("search_key", state.searchApiKey)
        check(editor.commit()) { "无法保存加密凭证" }
    }

    /**
     * Checks only that the entry exists, so an empty stored key still counts.
     */
    internal fun hasStoredSecret(provider: Provider): Boolean = secrets.contains("key_${provider.name}")

    private fun Conversation.encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("kind", kind.name)
        .put("teamSummary", teamSummary)
        .put("teamDiscussionActive", teamDiscussionActive)
        .put("teamRound", teamRound)
        .put("latestHumanMessageId", latestHumanMessageId)
        .put("turns", JSONArray().apply {
            turns.forEach { put(it.encode()) }
        })
        .put("teamMessages", JSONArray().apply {
            teamMessages.forEach { put(it.encode()) }
        })
        .put("teamProviderStates", JSONArray().apply {
            teamProviderStates.forEach { put(it.encode()) }
        })

    /**
     * running is always written as false, and decodeTurn forces it to false as well, so a turn
     * that was in progress at save time comes back as not running.
     */
    private fun Turn.encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("prompt", prompt)
        .put("summary", summary)
        .put("adjudicator", adjudicator.name)
        .put("running", false)
        .put("searchUsed", searchUsed)
        .put("searchSources", encodeSources(searchSources))
        .put("replies", JSONArray().apply {
            replies.forEach {
                put(
                    JSONObject()
                        .put("provider", it.provider.name)
                        .put("text", it.text)
                        .put("error", it.error)
                        .put("latency", it.latencyMs)
                        .put("status", it.status.name),
                )
            }
        })

    /**
     * When provider or controlIntent is null, JSONObject.put omits the key. On load, optString
     * then gives "", which enumValueOrNull maps back to null.
     */
    private fun TeamMessage.encode(): JSONObject = JSONObject()
        .put("id", id)
        .put("role", role.name)
        .put("provider", provider?.name)
        .put("text", text)
        .put("createdAt", createdAt)
        .put("round", round)
        .put("status", status.name)
        .put("controlIntent", controlIntent?.name)
        .put("mentionedProviders", JSONArray().apply {
            mentionedProviders.forEach { put(it.name) }
        })
        .put("searchUsed", searchUsed)
        .put("searchSources", encodeSources(searchSources))

    /**
     * Null timestamps are omitted here. decodeTeamProviderState reads a missing or zero value back
     * as null.
     */
    private fun TeamProviderState.encode(): JSONObject = JSONObject()
        .put("provider", provider.name)
        .put("lastSeenMessageId", lastSeenMessageId)
        .put("pendingReservationId", pendingReservationId)
        .put("pendingTriggerMessageId", pendingTriggerMessageId)
        .put("roundsWithoutHumanInput", roundsWithoutHumanInput)
        .put("isTyping", isTyping)
        .put("isQuiet", isQuiet)
        .put("isSearching", isSearching)
        .put("typingStartedAt", typingStartedAt)
        .put("lastPublishedAt", lastPublishedAt)

    /**
     * A missing "id" throws, and the caller then drops the whole conversation. A turn that fails
     * to decode also fails the conversation, while bad team messages or provider states are
     * dropped one at a time.
     */
    private fun decodeConversation(item: JSONObject): Conversation {
        // These old statuses are used only when "teamProviderStates" is absent altogether. An
        // empty array present in the data takes priority.
        val legacyStatuses = item.optJSONArray("teamModelStatuses")?.objects().orEmpty()
        return Conversation(
            id = item.getString("id"),
            title = item.optString("title", "新建对话"),
            kind = item.optString("kind").enumValueOrNull<ConversationKind>() ?: ConversationKind.STANDARD,
            turns = item.optJSONArray("turns")?.objects()?.map { decodeTurn(it) }.orEmpty(),
            teamMessages = item.optJSONArray("teamMessages")
                ?.objects()
                ?.mapNotNull { runCatching { decodeTeamMessage(it) }.getOrNull() }
                .orEmpty(),
            teamSummary = item.optString("teamSummary"),
            teamDiscussionActive = item.optBoolean("teamDiscussionActive", false),
            teamRound = item.optInt("teamRound"),
            latestHumanMessageId = item.optString("latestHumanMessageId").ifBlank { null },
            // Older data only kept per-model statuses; derive provider states from them.
            teamProviderStates = item.optJSONArray("teamProviderStates")
                ?.objects()
                ?.mapNotNull { runCatching { decodeTeamProviderState(it) }.getOrNull() }
                ?: legacyStatuses.mapNotNull {
                    // Old entries without a known provider are discarded. isTyping comes from a
                    // STREAMING status, and isQuiet comes from the detail text exactly matching
                    // the fixed string.
                    val provider = it.optString("provider").enumValueOrNull<Provider>() ?: return@mapNotNull null
                    val status = decodeStatus(it.optString("status"))
                    TeamProviderState(
                        provider = provider,
                        isTyping = status == ModelReplyStatus.STREAMING,
                        isQuiet = it.optString("detail") == "无新增回复",
                    )
                },
        )
    }

    private fun decodeTurn(item: JSONObject): Turn {
        val replies = item.optJSONArray("replies")?.objects()?.mapNotNull {
            val provider = it.optString("provider").enumValueOrNull<Provider>() ?: return@mapNotNull null
            // A blank error, or the literal text "null", counts as no error. That result feeds
            // decodeStatus, so an unrecognised status with a real error becomes FAILED.
            val error = it.optString("error").takeIf(String::isNotBlank)?.takeIf { text -> text != "null" }
            ModelReply(provider, it.optString("text"), error, it.optLong("latency"), decodeStatus(it.optString("status"), error))
        }.orEmpty()
        // The adjudicator falls back to the first decoded reply's provider and then to CHATGPT.
        // That fallback uses the list before ModelReplyStatePolicy.restore is applied.
        return Turn(
            id = item.getString("id"),
            prompt = item.getString("prompt"),
            replies = ModelReplyStatePolicy.restore(replies),
            summary = item.optString("summary"),
            adjudicator = item.optString("adjudicator").enumValueOrNull<Provider>() ?: replies.firstOrNull()?.provider ?: Provider.CHATGPT,
            running = false,
            searchUsed = item.optBoolean("searchUsed"),
            searchSources = decodeSources(item.optJSONArray("searchSources")),
        )
    }

    /**
     * The role falls back to the old "isUser" flag. The provider falls back to the provider whose
     * label equals the old "author" text. A missing createdAt takes the time of loading.
     */
    private fun decodeTeamMessage(item: JSONObject): TeamMessage {
        val legacyIsUser = item.optBoolean("isUser")
        return TeamMessage(
            id = item.getString("id"),
            role = item.optString("role").enumValueOrNull<TeamMessageRole>()
                ?: if (legacyIsUser) TeamMessageRole.USER else TeamMessageRole.PROVIDER,
            provider = item.optString("provider").enumValueOrNull<Provider>()
                ?: Provider.entries.firstOrNull { provider -> provider.label == item.optString("author") },
            text = item.getString("text"),
            createdAt = item.optLong("createdAt", System.currentTimeMillis()),
            round = item.optInt("round"),
            status = decodeStatus(item.optString("status")),
            controlIntent = item.optString("controlIntent").enumValueOrNull<TeamControlIntent>(),
            mentionedProviders = item.optJSONArray("mentionedProviders")
                ?.strings()
                ?.mapNotNull { it.enumValueOrNull<Provider>() }
                .orEmpty(),
            searchUsed = item.optBoolean("searchUsed"),
            searchSources = decodeSources(item.optJSONArray("searchSources")),
        )
    }

    /**
     * requireNotNull throws when the provider is unknown, and the caller's runCatching then drops
     * this state alone.
     */
    private fun decodeTeamProviderState(item: JSONObject): TeamProviderState = TeamProviderState(
        provider = requireNotNull(item.optString("provider").enumValueOrNull<Provider>()),
        lastSeenMessageId = item.optString("lastSeenMessageId").ifBlank { null },
        pendingReservationId = item.optString("pendingReservationId").ifBlank { null },
        pendingTriggerMessageId = item.optString("pendingTriggerMessageId").ifBlank { null },
        roundsWithoutHumanInput = item.optInt("roundsWithoutHumanInput"),
        isTyping = item.optBoolean("isTyping"),
        isQuiet = item.optBoolean("isQuiet"),
        isSearching = item.optBoolean("isSearching"),
        typingStartedAt = item.optLong("typingStartedAt").takeIf { it > 0 },
        lastPublishedAt = item.optLong("lastPublishedAt").takeIf { it > 0 },
    )

    // Accepts both current enum names and older lowercase status values.
    private fun decodeStatus(raw: String, error: String? = null): ModelReplyStatus = when (raw) {
        "RUNNING", "STREAMING", "streaming" -> ModelReplyStatus.STREAMING
        "completed", "COMPLETED" -> ModelReplyStatus.COMPLETED
        "failed", "FAILED" -> ModelReplyStatus.FAILED
        "CANCELLED", "cancelled" -> ModelReplyStatus.CANCELLED
        "waiting", "WAITING" -> ModelReplyStatus.WAITING
        else -> if (error != null) ModelReplyStatus.FAILED else ModelReplyStatus.COMPLETED
    }

    /**
     * Null or blank input returns null. Otherwise the first enum constant whose name matches
     * regardless of case is returned, or null if none does.
     */
    private inline fun <reified T : Enum<T>> String?.enumValueOrNull(): T? = this
        ?.takeIf(String::isNotBlank)
        ?.let { value -> enumValues<T>().firstOrNull { it.name.equals(value, ignoreCase = true) } }

    /**
     * getJSONObject throws if an element is not an object. Callers either catch that per entry or
     * let it drop the enclosing item.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)

    private fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)

    private fun encodeSources(items: List<SearchSource>): JSONArray = JSONArray().apply {
        items.forEach { put(JSONObject().put("title", it.title).put("url", it.url)) }
    }

    /**
     * A missing array gives an empty list. Missing title or url fields become empty strings.
     */
    private fun decodeSources(array: JSONArray?): List<SearchSource> = array?.objects().orEmpty().map {
        SearchSource(it.optString("title"), it.optString("url"))
    }

}
