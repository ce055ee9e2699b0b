/*
 * Keeps the whole app state in one Compose-observable AppState, loads it from AppStorage, and
 * writes it back whenever update() runs. A standard send asks every configured provider in
 * parallel, optionally after a search decision and a web search, and then has one adjudicator
 * merge the replies into a summary. A team send adds a human message and starts one job per
 * conversation; provider loops poll the shared state, reserve a reply, ask their model and publish
 * only if the reservation still holds. teamJobs, teamSearches and standardJob hold the running
 * work. Direct `state =` assignments change the UI without saving, and update() saves.
 */
package com.nordarel.tt

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.UUID

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val storage = AppStorage(app)
    internal val client = LlmClient()
    /**
     * Only this class can assign the state. update() saves to storage, while a plain assignment
     * (navigation, errors, sending and searching flags) is shown but not saved.
     */
    var state: AppState by mutableStateOf(storage.load()); private set
    /**
     * Holds at most one job per conversation id. startTeamLoops will not start a second job while
     * one is active. Deleting or stopping a conversation removes and cancels its job.
     */
    internal val teamJobs = mutableMapOf<String, Job>()
    /**
     * Keyed by the id of the triggering message, so every provider loop that reacts to the same
     * user message awaits one search. Entries remain until a stop or a finish clears the whole
     * map.
     */
    private val teamSearches = mutableMapOf<String, Deferred<Result<SearchPayload?>>>()
    /**
     * Holds the single in-flight standard send. While it is active, send() drops new standard
     * prompts.
     */
    private var standardJob: Job? = null

    init {
        // Repairs state left by a previous process. An active team discussion is switched off and
        // its provider reservation, typing and searching flags are cleared. In every other
        // conversation, any turn still marked running is stopped and its replies are restored
        // through ModelReplyStatePolicy.restore.
        val sanitized = state.conversations.map { conversation ->
            if (conversation.kind == ConversationKind.TEAM && conversation.teamDiscussionActive) conversation.copy(
                teamDiscussionActive = false,
                teamProviderStates = conversation.teamProviderStates.map {
                    it.copy(
                        pendingReservationId = null,
                        pendingTriggerMessageId = null,
                        isTyping = false,
                        isSearching = false
                    )
                }
            )
            else conversation.copy(
                turns = conversation.turns.map { turn ->
                    if (turn.running) turn.copy(running = false, replies = ModelReplyStatePolicy.restore(turn.replies))
                    else turn
                }
            )
        }
        // Persists the repaired state and clears the transient flags. The fallback selection calls
        // first(), which throws if the list is empty, so the loaded state must hold at least one
        // conversation.
        update(
            state.copy(
                conversations = sanitized,
                selectedId = state.selectedId ?: sanitized.first().id,
                searching = false,
                sending = false
            )
        )
        // The greeting schedule is renewed from the stored settings each time the ViewModel is
        // created.
        GreetingWorker.schedule(app, state.greetingEnabled, state.greetingHour, state.greetingMinute)
    }

    /**
     * Falls back to the first conversation when selectedId matches none. Like init, this throws on
     * an empty list.
     */
    val selected: Conversation get() = state.conversations.firstOrNull { it.id == state.selectedId } ?: state.conversations.first()
    private fun localized(chinese: String, english: String) =
        UiLanguagePolicy.text(state.selectedLanguage, chinese, english)

    /**
     * Screen changes and cleared errors are not saved to storage.
     */
    fun navigate(screen: AppScreen) { state = state.copy(currentScreen = screen, errorMessage = null) }
    fun clearError() { state = state.copy(errorMessage = null) }
    fun acceptDisclosure() { update(state.copy(disclosureShown = true)) }

    fun select(id: String) { update(state.copy(selectedId = id, currentScreen = AppScreen.CHAT)) }
    /**
     * The new conversation is put at the front of the list and selected, so the list stays newest
     * first. Its default title follows the current UI language.
     */
    fun newConversation(kind: ConversationKind) {
        val default = when (kind) {
            ConversationKind.STANDARD -> localized("新对话", "New chat")
            ConversationKind.TEAM -> localized("新 Team 对话", "New Team chat")
        }
        val conversation = Conversation(title = default, kind = kind)
        update(state.copy(conversations = listOf(conversation) + state.conversations, selectedId = conversation.id, currentScreen = AppScreen.CHAT))
    }
    fun deleteConversation(id: String) {
        // The team job is cancelled before the conversation leaves state, so its loops stop rather
        // than polling an id that no longer exists.
        teamJobs.remove(id)?.cancel()
        val (conversations, selectedId) = ConversationListPolicy.afterDelete(state.conversations, id)
        update(state.copy(conversations = conversations, selectedId = selectedId))
    }
    fun renameConversation(id: String, title: String) {
        val trimmed = title.trim()
        // Blank or whitespace-only names are ignored, and the old title stays.
        if (trimmed.isEmpty()) return
        updateConversation(id) { it.copy(title = trimmed) }
    }

    internal fun saveProvider(config: ProviderConfig) {
        val normalized = config.copy(
            model = config.model.trim(),
            apiKey = config.apiKey.trim(), region = config.region.trim(), endpoint = config.endpoint.trim()
        )
        // An existing config for the same provider is replaced, not duplicated, and the list is
        // then sorted with SaveProviderComparator. For example, with providers [A] and summarizer
        // A, saving B gives the sorted [A, B] and the summarizer stays A.
        val providers = (state.providers.filter { it.provider != normalized.provider } + normalized).sortedWith(SaveProviderComparator())
        update(
            state.copy(
                providers = providers,
                summarizer = state.summarizer ?: normalized.provider
            )
        )
    }

    suspend fun validateAndSaveProvider(config: ProviderConfig): String? {
        // Trims before validating, so the credentials checked are the same ones saved.
        val normalized = config.copy(
            model = config.model.trim(),
            apiKey = config.apiKey.trim(), region = config.region.trim(), endpoint = config.endpoint.trim()
        )
        // A non-null value from validateCredentials is an error message that is returned and
        // nothing is saved. A null return means success.
        client.validateCredentials(normalized)?.let { return it }
        saveProvider(normalized)
        return null
    }
    fun removeProvider(provider: Provider) {
        val providers = state.providers.filter { it.provider != provider }
        update(
            state.copy(
                providers = providers,
                summarizer = state.summarizer?.takeIf { summary -> providers.any { it.provider == summary } } ?: providers.firstOrNull()?.provider
            )
        )
    }
    fun setSummarizer(provider: Provider) { update(state.copy(summarizer = provider)) }
    fun setSearch(enabled: Boolean) { update(state.copy(searchEnabled = enabled)) }
    fun setSearchApiKey(value: String) { update(state.copy(searchApiKey = value.trim())) }
    fun setSendOnEnter(enabled: Boolean) { update(state.copy(sendOnEnter = enabled)) }
    fun setDebugLogging(enabled: Boolean) { update(state.copy(debugLogging = enabled)) }
    fun setLanguage(language: LanguageOption) { update(state.copy(selectedLanguage = language)) }
    fun setNotifications(enabled: Boolean) { update(state.copy(notificationsEnabled = enabled)) }
    fun setGreeting(enabled: Boolean, hour: Int = state.greetingHour, minute: Int = state.greetingMinute) {
        // GreetingTimePolicy.normalize supplies the values that are stored and scheduled. The hour
        // and minute default to the stored ones, so a call with only `enabled` keeps the time.
        val (normalizedHour, normalizedMinute) = GreetingTimePolicy.normalize(hour, minute)
        update(
            state.copy(
                greetingEnabled = enabled, greetingHour = normalizedHour,
                greetingMinute = normalizedMinute
            )
        )
        GreetingWorker.schedule(getApplication(), enabled, normalizedHour, normalizedMinute)
    }

    fun send(text: String) {
        // A null from InputPolicy.normalize means there is nothing to send, and the call ends
        // silently.
        val prompt = InputPolicy.normalize(text) ?: return
        val configured = configuredProviders()
        // The error is shown but not saved, and no turn or message is created.
        if (configured.isEmpty()) { state = state.copy(errorMessage = localized("尚未配置模型。请前往设置添加 provider 和 API Key。", "No models configured. Add a provider and API Key in Settings.")); return }
        when (selected.kind) {
            // A second standard prompt while one is running is dropped. Team prompts always go
            // through, because startTeamLoops itself guards against duplicate jobs.
            ConversationKind.STANDARD -> if (standardJob?.isActive != true) sendStandard(prompt, configured)
            ConversationKind.TEAM -> sendTeam(prompt, configured)
        }
    }

    fun stopCurrentResponse() {
        standardJob?.cancel(); standardJob = null
        // The running turn may be in a conversation other than the one shown now.
        val current = state.conversations.firstOrNull { it.turns.lastOrNull()?.running == true } ?: selected
        if (current.kind == ConversationKind.STANDARD) {
            // Only the last turn is changed, and only if it is still running. Its replies are
            // restored the same way init restores them.
            val turns = current.turns.mapIndexed { index, turn -> if (index == current.turns.lastIndex && turn.running) turn.copy(running = false, replies = ModelReplyStatePolicy.restore(turn.replies)) else turn }
            replace(current.copy(turns = turns))
        }
        // Cleared even when the running turn was in a team conversation or none was found.
        state = state.copy(sending = false, searching = false)
    }

    fun stopTeamDiscussion(conversationId: String = selected.id) {
        // Removing the job first means a later startTeamLoops can launch fresh loops.
        teamJobs.remove(conversationId)?.cancel()
        // Empties teamSearches entirely, not only the entries for this conversation.
        teamSearches.clear()
        updateConversation(conversationId) { current ->
            val message = TeamMessage(
                role = TeamMessageRole.CONTROL,
                text = localized("讨论已停止", "Discussion stopped"),
                round = current.teamRound, controlIntent = TeamControlIntent.STOP_DISCUSSION
            )
            // Clearing pendingReservationId makes any reply still in flight fail the reservation
            // check in providerLoop. The CONTROL message is excluded from the messages that
            // trigger providers.
            current.copy(
                teamDiscussionActive = false,
                teamMessages = current.teamMessages + message,
                teamProviderStates = current.teamProviderStates.map {
                    it.copy(
                        pendingReservationId = null,
                        pendingTriggerMessageId = null,
                        isTyping = false,
                        isSearching = false
                    )
                }
            )
        }
    }

    private fun sendStandard(prompt: String, configured: List<ProviderConfig>) {
        // This snapshot is taken before the new turn is added. The history later built from it
        // therefore does not contain the new prompt.
        val conversation = selected
        // The adjudicator is the summarizer if it is configured, and otherwise the first
        // configured provider.
        val adjudicator = configured.firstOrNull { it.provider == state.summarizer } ?: configured.first()
        // The turn is stored as running, with initial reply states, before any network call, so
        // the UI shows it at once.
        val turn = Turn(prompt = prompt, replies = ModelReplyStatePolicy.initial(configured), adjudicator = adjudicator.provider, running = true)
        replace(
            conversation.copy(
                title = title(conversation, prompt),
                turns = conversation.turns + turn
            )
        )
        state = state.copy(sending = true)
        // Paired with endWork in the invokeOnCompletion handler below, which also runs on
        // cancellation or failure.
        BackgroundExecutionController.beginWork(getApplication())
        standardJob = viewModelScope.launch {
            try {
                // With search disabled, the prompt goes unchanged and no decision call is made.
                val decision = if (state.searchEnabled) decideSearch(prompt, adjudicator, updateStatus = true)
                else SearchDecision(false, prompt)
                // Wrapping the search in runCatching lets a failed search show an error while the
                // models still answer without search context.
                val searchResult = if (decision.shouldSearch) runCatching {
                    performSearch(decision.query, localized("正在联网搜索…", "Searching online…"))
                } else null
                val searchPayload = searchResult?.getOrNull()
                val context = searchPayload?.context
                searchResult?.onFailure {
                    // runCatching also catches cancellation. This rethrows when the job was
                    // stopped, so a stop is not reported as a search error.
                    ensureActive()
                    state = state.copy(errorMessage = searchErrorMessage(it))
                }
                val history = ConversationContextPolicy.standardHistory(conversation.turns)
                val promptForModel = searchAugmentedPrompt(prompt, context)
                val providerOrder = configured.map { it.provider }
                // Every provider request runs concurrently as a child of this job. awaitAll
                // returns only when all have finished, and cancelling the job cancels them all.
                val replies = configured.map { config ->
                    async {
                        ProviderReplyRequest(this@AppViewModel, conversation, turn, config, history, promptForModel, providerOrder)(this)
                    }
                }.awaitAll()
                // Only error-free, non-blank replies count. fallback is the first of them, or an
                // empty string if none succeeded.
                val successful = replies.filter { it.error == null && it.text.isNotBlank() }
                val fallback = successful.firstOrNull()?.text.orEmpty()
                // StandardSummaryPolicy.needsAdjudication decides from the provider count whether
                // the adjudicator merges the replies. If not, the single fallback text is the
                // summary.
                val summary = if (StandardSummaryPolicy.needsAdjudication(configured.size)) {
                    val completedInput = StandardSummaryPolicy.completedResponsesText(replies)
                    val result = client.ask(adjudicator, listOf(
                        ChatMessage("system", "综合各模型的回答，给出准确、清晰、去重的最终答案。使用与用户相同的语言。"),
                        ChatMessage("user", "用户问题：$prompt\n\n模型回答：\n$completedInput")
                    ))
                    // A failed or empty adjudication produces a localized failure message as the
                    // summary, not an exception.
                    result.text.takeIf { result.error == null && it.isNotBlank() }
                        ?: localized("总结失败：${result.error ?: "未返回文本内容"}", "Summary failed: ${result.error ?: "No text returned"}")
                } else fallback
                // Matches by id, so the turn is finished in its own conversation even if the user
                // has switched conversations. If the conversation was deleted, nothing changes.
                updateConversation(conversation.id) { current ->
                    val turns = current.turns.map { existing ->
                        if (existing.id == turn.id) existing.copy(replies = replies, summary = summary, running = false, searchUsed = !context.isNullOrBlank(), searchSources = searchPayload?.sources.orEmpty()) else existing
                    }
                    current.copy(turns = turns)
                }
                // The notification body is the first 180 characters of the summary.
                if (state.notificationsEnabled) Notifications.post(
                    getApplication(), title(conversation, prompt), summary.take(180)
                )
            } finally {
                // A stopped job that ends after a newer send leaves that send's state alone.
                if (standardJob == null || standardJob === coroutineContext[Job]) {
                    state = state.copy(sending = false, searching = false)
                    standardJob = null
                }
            }
        }
        standardJob?.invokeOnCompletion {
            BackgroundExecutionController.endWork(getApplication())
        }
    }

    private fun sendTeam(prompt: String, configured: List<ProviderConfig>) {
        when (TeamCommandPolicy.parse(prompt)) {
            // The stop command ends an active discussion and is never posted as a message. While
            // no discussion is active, it does nothing.
            TeamCommand.StopDiscussion -> if (selected.teamDiscussionActive) stopTeamDiscussion()
            is TeamCommand.Message -> {
                val conversation = selected
                // Each human message starts a new round.
                val nextRound = conversation.teamRound + 1
                val order = configured.map { it.provider }
                val message = TeamMessage(
                    role = TeamMessageRole.USER, text = prompt, round = nextRound,
                    mentionedProviders = TeamCommandPolicy.mentionedProviders(prompt, order)
                )
                // TeamProviderStatePolicy.resetForHumanInput builds the per-provider states for
                // the configured order.
                val resetStates = TeamProviderStatePolicy.resetForHumanInput(
                    conversation.teamProviderStates, order
                )
                updateConversation(conversation.id) {
                    it.copy(
                        title = title(it, prompt),
                        teamMessages = it.teamMessages + message,
                        teamRound = nextRound,
                        latestHumanMessageId = message.id,
                        teamDiscussionActive = true,
                        teamProviderStates = resetStates
                    )
                }
                // If loops for this conversation are already running, this returns early. The
                // running loops re-read state on every pass and so pick up the new message.
                startTeamLoops(conversation.id, configured)
            }
        }
    }

    private fun startTeamLoops(conversationId: String, configured: List<ProviderConfig>) {
        if (teamJobs[conversationId]?.isActive == true) return
        BackgroundExecutionController.beginWork(getApplication())
        // TeamLoopsRunner is invoked with this job's scope, so cancelling the stored job cancels
        // what it starts.
        teamJobs[conversationId] = viewModelScope.launch {
            TeamLoopsRunner(configured, this@AppViewModel, conversationId)(this)
        }
        teamJobs[conversationId]?.invokeOnCompletion {
            BackgroundExecutionController.endWork(getApplication())
        }
    }

    internal suspend fun providerLoop(conversationId: String, config: ProviderConfig) {
        // Polls state rather than waiting for events. It returns when the conversation is gone or
        // the discussion is inactive, and it stops on cancellation.
        while (coroutineContext.isActive) {
            val conversation = state.conversations.firstOrNull { it.id == conversationId } ?: return
            if (!conversation.teamDiscussionActive) return
            val providerState = TeamProviderStatePolicy.stateFor(conversation.teamProviderStates, config.provider)
            // Once the provider's count of rounds without human input reaches SILENT_ROUND_LIMIT,
            // it only marks itself quiet and waits.
            if (providerState.roundsWithoutHumanInput >= TeamProviderStatePolicy.SILENT_ROUND_LIMIT) {
                if (!providerState.isQuiet) setProviderState(conversationId, providerState.copy(isQuiet = true))
                finishTeamIfAllQuiet(conversationId)
                // Checks every 250 ms while idle.
                delay(250); continue
            }
            // CONTROL messages and any message not yet COMPLETED can never trigger a reply.
            val completed = conversation.teamMessages.filter {
                it.status == ModelReplyStatus.COMPLETED && it.role != TeamMessageRole.CONTROL
            }
            // The result is -1 when nothing has been seen or the seen id is no longer present, and
            // then all completed messages are considered. For example, with completed [u1, p1, p2]
            // and p1 seen, the index is 1 and only p2 remains. Only the newest unseen message from
            // another author triggers, so older unseen ones are skipped.
            val lastSeenIndex = providerState.lastSeenMessageId
                ?.let { seen -> completed.indexOfLast { message -> message.id == seen } }
                ?: -1
            val triggering = completed.drop(lastSeenIndex + 1)
                .lastOrNull { it.provider != config.provider }
            if (triggering == null) {
                if (!providerState.isQuiet) setProviderState(conversationId, providerState.copy(isQuiet = true))
                finishTeamIfAllQuiet(conversationId)
                delay(250); continue
            }
            // A fresh token per attempt. lastSeenMessageId moves to the trigger now, so the same
            // message is not answered twice.
            val reservation = UUID.randomUUID().toString()
            setProviderState(
                conversationId,
                providerState.copy(
                    lastSeenMessageId = triggering.id,
                    pendingReservationId = reservation, pendingTriggerMessageId = triggering.id,
                    isTyping = true, isQuiet = false, typingStartedAt = System.currentTimeMillis()
                )
            )
            // Only human triggers search. The isSearching flag is cleared in finally, so it also
            // resets on failure or cancellation.
            val searchPayload = if (triggering.role == TeamMessageRole.USER && state.searchEnabled) {
                setProviderFlag(conversationId, config.provider, true)
                try { sharedTeamSearch(triggering) } finally {
                    setProviderFlag(conversationId, config.provider, false)
                }
            } else null
            // Re-read because the search may have taken time while other providers published.
            val latest = state.conversations.firstOrNull { it.id == conversationId } ?: return
            // The prompt names the provider label and defines a NO_UPDATE answer for when the
            // model has nothing to add. Whether that suppresses publishing is up to shouldPublish.
            val system = "你是 ${config.provider.label}，一个多模型讨论团队成员。请使用与最近一条用户消息相同的语言回复。只补充新的有效信息，并在有必要时引用或反驳其他 provider。如果你没有任何有价值的补充，请只输出 NO_UPDATE。"
            val sharedMessages = ConversationContextPolicy.teamTranscript(latest.teamMessages)
            val ownMessages = ConversationContextPolicy.teamProviderTranscript(config.provider, latest.teamMessages)
            val mentioned = if (config.provider in triggering.mentionedProviders) " [MENTIONED]" else ""
            val searchContext = searchPayload?.context?.takeIf { it.isNotBlank() }
                ?.let { "\n\n联网搜索结果：\n$it" }.orEmpty()
            // Combines the compressed summary, the shared transcript, this provider's own lines,
            // the trigger tagged [MENTIONED] when addressed, any search context and the current
            // round.
            val prompt = "压缩历史：${latest.teamSummary.ifBlank { "无" }}\n\n最近共享消息：\n$sharedMessages\n\n你最近的发言：\n${ownMessages.ifBlank { "无" }}\n\n当前触发点$mentioned：\n[${triggering.author}] ${triggering.text}$searchContext\n\n当前轮次：${latest.teamRound}\n阶段：持续讨论"
            val result = client.ask(config, listOf(
                ChatMessage("system", system), ChatMessage("user", prompt)
            ))
            // A mentioned provider publishes after 150 ms. The others are staggered by enum order,
            // for example ordinal 2 waits 1200 + 180 = 1380 ms.
            val publishDelay = if (config.provider in triggering.mentionedProviders) 150L else 1_200L + config.provider.ordinal * 90L
            delay(publishDelay)
            // Re-read after the delay, since a stop, a new human message or deletion may have
            // happened meanwhile.
            val currentConversation = state.conversations.firstOrNull { it.id == conversationId } ?: return
            val currentProviderState = TeamProviderStatePolicy.stateFor(
                currentConversation.teamProviderStates, config.provider
            )
            // A replaced reservation or a stopped discussion discards this reply.
            if (currentProviderState.pendingReservationId == reservation && currentConversation.teamDiscussionActive) {
                // TeamProviderStatePolicy.shouldPublish decides from the result's text and status
                // whether a message is appended.
                val shouldAppend = TeamProviderStatePolicy.shouldPublish(result.text, result.status)
                val processedHuman = triggering.role == TeamMessageRole.USER
                // A human trigger resets the silent-round count. Otherwise the count grows by one,
                // for example from 2 to 3.
                val silentRounds = if (processedHuman) 0 else currentProviderState.roundsWithoutHumanInput + 1
                // When appended, an error reply becomes a FAILED message with localized text. The
                // provider is marked quiet whenever nothing was appended or an error occurred.
                updateConversation(conversationId) { current ->
                    val appendedMessage = if (shouldAppend) TeamMessage(
                        role = TeamMessageRole.PROVIDER, provider = config.provider,
                        text = result.error?.let { localized("请求失败：$it", "Request failed: $it") } ?: result.text,
                        round = current.teamRound,
                        status = if (result.error == null) ModelReplyStatus.COMPLETED else ModelReplyStatus.FAILED,
                        searchUsed = !searchPayload?.context.isNullOrBlank(),
                        searchSources = searchPayload?.sources.orEmpty()
                    ) else null
                    val finalMessages = appendedMessage?.let { current.teamMessages + it } ?: current.teamMessages
                    // TeamMemoryPolicy.compressIfNeeded runs on the conversation after the new
                    // message and provider state are applied.
                    TeamMemoryPolicy.compressIfNeeded(
                        current.copy(
                            teamMessages = finalMessages,
                            teamProviderStates = TeamProviderStatePolicy.set(
                                current.teamProviderStates,
                                currentProviderState.copy(
                                    pendingReservationId = null, pendingTriggerMessageId = null,
                                    isTyping = false, isSearching = false,
                                    roundsWithoutHumanInput = silentRounds,
                                    isQuiet = !shouldAppend || result.error != null,
                                    typingStartedAt = null,
                                    lastPublishedAt = if (appendedMessage == null) {
                                        // lastPublishedAt is kept unchanged when nothing was
                                        // appended.
                                        currentProviderState.lastPublishedAt
                                    } else System.currentTimeMillis()
                                )
                            )
                        )
                    )
                }
                // This may end the discussion when the policy finds every provider finished.
                finishTeamIfAllQuiet(conversationId)
            }
        }
    }

    private suspend fun sharedTeamSearch(trigger: TeamMessage): SearchPayload? {
        // The search runs in viewModelScope, not in the calling loop. Cancelling one loop
        // therefore does not cancel a search that other loops await, and a cached result is reused
        // for the same trigger.
        val deferred = teamSearches.getOrPut(trigger.id) {
            viewModelScope.async {
                runCatching {
                    val configs = configuredProviders()
                    val adjudicator = configs.firstOrNull { it.provider == state.summarizer }
                        ?: configs.firstOrNull() ?: return@runCatching null
                    val decision = decideSearch(trigger.text, adjudicator, updateStatus = false)
                    if (!decision.shouldSearch) return@runCatching null
                    client.search(
                        decision.query, state.searchApiKey,
                        SearchLanguagePolicy.resolve(decision.query, state.selectedLanguage)
                    )
                }
            }
        }
        // A failure, a no-search decision or a missing provider all give null, and the reply then
        // proceeds without search context.
        return deferred.await().getOrNull()
    }

    /**
     * Toggles only isSearching, on the provider state read inside the transform, so other fields
     * keep their current values.
     */
    private fun setProviderFlag(conversationId: String, provider: Provider, isSearching: Boolean) {
        updateConversation(conversationId) { current ->
            val providerState = TeamProviderStatePolicy.stateFor(current.teamProviderStates, provider)
                .copy(isSearching = isSearching)
            current.copy(
                teamProviderStates = TeamProviderStatePolicy.set(
                    current.teamProviderStates, providerState
                )
            )
        }
    }

    /**
     * Replaces the provider's whole state with value. Callers build value from a snapshot, so any
     * field changed since that snapshot is overwritten.
     */
    private fun setProviderState(conversationId: String, value: TeamProviderState) {
        updateConversation(conversationId) { current ->
            current.copy(
                teamProviderStates = TeamProviderStatePolicy.set(current.teamProviderStates, value)
            )
        }
    }

    private fun finishTeamIfAllQuiet(conversationId: String) {
        val current = state.conversations.firstOrNull { it.id == conversationId } ?: return
        val providers = configuredProviders().map { it.provider }
        // Finishing requires an active discussion and TeamProviderStatePolicy.canFinishDiscussion
        // over the currently configured providers.
        if (!current.teamDiscussionActive || !TeamProviderStatePolicy.canFinishDiscussion(current, providers)) return
        updateConversation(conversationId) {
            it.copy(
                teamDiscussionActive = false,
                teamProviderStates = it.teamProviderStates.map { providerState ->
                    providerState.copy(
                        pendingReservationId = null, pendingTriggerMessageId = null,
                        isTyping = false, isSearching = false
                    )
                }
            )
        }
        // Empties the search cache for every conversation.
        teamSearches.clear()
    }

    /**
     * A provider counts as configured only when both its model and its API key are non-blank.
     */
    private fun configuredProviders() = state.providers.filter { it.model.isNotBlank() && it.apiKey.isNotBlank() }
    private fun title(conversation: Conversation, prompt: String) =
        ConversationTitlePolicy.titleFor(conversation, prompt)

    private suspend fun performSearch(query: String, status: String): SearchPayload? {
        // The searching flag is reset in finally, so a failed or cancelled search does not leave
        // the indicator on.
        state = state.copy(searching = true, searchStatus = status)
        return try { client.search(query, state.searchApiKey, SearchLanguagePolicy.resolve(query, state.selectedLanguage)) } finally { state = state.copy(searching = false) }
    }

    /**
     * Team loops pass updateStatus = false, so they never drive the global searching indicator.
     * Any error from the adjudicator means no search, using the original prompt.
     */
    private suspend fun decideSearch(prompt: String, adjudicator: ProviderConfig, updateStatus: Boolean): SearchDecision {
        if (updateStatus) state = state.copy(searching = true, searchStatus = localized("正在判断是否需要联网…", "Checking whether online search is needed…"))
        return try {
            val result = client.ask(adjudicator, SearchDecisionPolicy.messages(prompt))
            if (result.error != null) SearchDecision(false, prompt)
            else SearchDecisionPolicy.parse(result.text, prompt)
        } finally {
            if (updateStatus) state = state.copy(searching = false)
        }
    }

    /**
     * Without a non-blank context, the prompt is sent unchanged. Otherwise the results come first,
     * with instructions to ignore irrelevant ones and to add a source section only when a result
     * is cited, followed by the question.
     */
    private fun searchAugmentedPrompt(prompt: String, context: String?): String =
        if (context.isNullOrBlank()) prompt else "以下是与问题相关的网络搜索结果，供你参考。请据此提供准确、最新的信息。如果搜索结果与问题无关，可以忽略。正文中不要插入行内超链接。如果回答用到了任何搜索结果，请在回答的最末尾加上『参考来源』小节，每条引用独占一行，格式为 '- [标题](url)'；如果没有引用任何搜索结果，就不要出现『参考来源』小节。\n\n搜索结果：\n$context\n\n用户问题：\n$prompt"

    private fun searchErrorMessage(error: Throwable): String {
        // Follows the cause chain for at most five throwables, each shown as class name and
        // message. For example, an IOException caused by a timeout gives two entries joined by a
        // "Caused by:" line.
        val detail = generateSequence(error) { it.cause }.take(5).joinToString("\nCaused by: ") { throwable ->
            "${throwable::class.java.name}: ${throwable.message ?: localized("（无详细信息）", "(no details)")}"
        }
        return localized(
            "联网搜索失败\n\n请求地址：https://search.example/api/search\n\n$detail\n\n模型将继续回答，但不会使用联网资料。",
            "Online search failed\n\nRequest URL: https://search.example/api/search\n\n$detail\n\nModels will continue without online sources."
        )
    }

    /**
     * Only the turn with the matching id is transformed, inside the matching conversation.
     */
    internal fun updateTurn(conversationId: String, turnId: String, transform: (Turn) -> Turn) = updateConversation(conversationId) { c -> c.copy(turns = c.turns.map { if (it.id == turnId) transform(it) else it }) }
    /**
     * With an unknown id, the list is unchanged but the state is still saved.
     */
    private fun updateConversation(conversationId: String, transform: (Conversation) -> Conversation) { val conversations = state.conversations.map { if (it.id == conversationId) transform(it) else it }; update(state.copy(conversations = conversations)) }
    private fun replace(conversation: Conversation) = update(state.copy(conversations = state.conversations.map { if (it.id == conversation.id) conversation else it }))
    /**
     * Every call writes the complete state to storage.
     */
    private fun update(newState: AppState) { state = newState; storage.save(newState) }

    internal fun replaceStateForTest(newState: AppState) = update(newState)
}

/**
 * Joins the jobs one after another. The call returns only after every job has completed, and it
 * ends early if the waiting coroutine is cancelled.
 */
internal suspend fun List<Job>.joinAll() {
    for (job in this) job.join()
}
