/*
 * Runs under Robolectric and checks that AppStorage saves and reloads the whole AppState. The
 * plain state goes in the tera_state preferences and the keys go in the encrypted tera_secrets
 * file. Every save and load uses a fresh AppStorage, so a passing test shows the data came from
 * the stored files and not from one object's memory. FakeAndroidKeyStore is installed before each
 * test because the encrypted file's keyset comes from the androidx security crypto library. The
 * second test damages one stored value at a time to show that load drops only the damaged part.
 */
package com.nordarel.tt

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStorageTest {
    /**
     * A getter, not a stored field, so each use asks ApplicationProvider for the current
     * application context.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun keyStore() = FakeAndroidKeyStore.install()

    @Test fun keepsConversationsTurnsTeamMessagesAndKeysAcrossAReload() {
        val sources = listOf(SearchSource("Kestrel", "https://wiki.search.example/kestrel"))
        val turn = Turn(
            prompt = "q", summary = "s", adjudicator = Provider.BEDROCK, running = true, searchUsed = true, searchSources = sources,
            replies = listOf(ModelReply(Provider.CHATGPT, "a", null, 12, ModelReplyStatus.COMPLETED), ModelReply(Provider.BEDROCK, "part", null, 0, ModelReplyStatus.STREAMING)),
        )
        val team = Conversation(
            title = "Team", kind = ConversationKind.TEAM, teamRound = 2, teamSummary = "earlier", latestHumanMessageId = "h",
            teamMessages = listOf(
                TeamMessage(role = TeamMessageRole.USER, text = "@ChatGPT hi", round = 2, mentionedProviders = listOf(Provider.CHATGPT)),
                TeamMessage(role = TeamMessageRole.PROVIDER, provider = Provider.CHATGPT, text = "hello", round = 2, searchUsed = true, searchSources = sources),
            ),
            teamProviderStates = listOf(TeamProviderState(Provider.CHATGPT, lastSeenMessageId = "m", roundsWithoutHumanInput = 3, isQuiet = true, lastPublishedAt = 5)),
        )
        val standard = Conversation(title = "Chat", turns = listOf(turn))
        val state = AppState(
            conversations = listOf(standard, team), selectedId = team.id, providers = listOf(chatgpt, bedrock), summarizer = Provider.BEDROCK,
            sendOnEnter = false, selectedLanguage = LanguageOption.CHINESE, disclosureShown = true, searchApiKey = "search-secret",
            greetingEnabled = false, greetingHour = 21, greetingMinute = 30,
        )
        AppStorage(context).save(state)

        val loaded = AppStorage(context).load()
        // A running turn cannot survive a reload. The expected turn has running cleared, and its
        // replies go through ModelReplyStatePolicy.restore, which PolicyTest shows turns STREAMING
        // into CANCELLED and keeps COMPLETED as it is.
        val restoredTurn = turn.copy(running = false, replies = ModelReplyStatePolicy.restore(turn.replies))
        // The team conversation is expected back unchanged: round, summary, mentions, search
        // sources and per-provider counters all survive the reload.
        assertEquals(state.copy(conversations = listOf(standard.copy(turns = listOf(restoredTurn)), team)), loaded)
        // keys live only in the encrypted file
        val plain = context.getSharedPreferences("tera_state", Context.MODE_PRIVATE).all.values.joinToString()
        // Reads every raw value in the plain file to prove that neither the provider key nor the
        // search key was written there.
        assertFalse(plain.contains(StandInServer.OPENAI_KEY) || plain.contains("search-secret"))

        val storage = AppStorage(context)
        // Saving with Bedrock removed and a blank search key must delete those secrets, not just
        // hide them, which hasStoredSecret and the next load then confirm.
        storage.save(loaded.copy(providers = listOf(chatgpt), searchApiKey = ""))
        assertTrue(storage.hasStoredSecret(Provider.CHATGPT))
        assertFalse(storage.hasStoredSecret(Provider.BEDROCK))
        assertEquals("", AppStorage(context).load().searchApiKey)
    }

    @Test fun aBrokenConversationValueOrSecretIsDroppedAloneAndTheRestIsKept() {
        val prefs = context.getSharedPreferences("tera_state", Context.MODE_PRIVATE)
        // Of three entries, only the one with an id and a known kind loads. The entry with no id
        // and the one with kind "note" are each skipped, and the rest of the list is kept.
        prefs.edit().putString("conversations", """[{"id":"a","title":"kept"},{"title":"no id"},{"id":"n","kind":"note"}]""").commit()
        assertEquals(listOf(Conversation(id = "a", title = "kept")), AppStorage(context).load().conversations)

        val state = AppState(conversations = listOf(Conversation(id = "a", title = "kept")), selectedId = "a", providers = listOf(chatgpt), disclosureShown = true, searchApiKey = "search-secret")
        AppStorage(context).save(state)
        // stored keys that no longer decrypt, as after a restore to another device
        val secrets = context.getSharedPreferences("tera_secrets", Context.MODE_PRIVATE)
        // Overwrites every secret except the library's own __androidx_security_crypto keyset
        // entries, so the keyset still opens but each stored value fails to decrypt.
        secrets.all.keys.filterNot { it.startsWith("__androidx_security_crypto") }.forEach { secrets.edit().putString(it, "AAAA").commit() }
        // Each value that fails to decrypt comes back blank: the provider's apiKey and the search
        // key. Conversations, selection and flags load as saved.
        assertEquals(state.copy(providers = listOf(chatgpt.copy(apiKey = "")), searchApiKey = ""), AppStorage(context).load())

        prefs.edit().putString("providers", "not json").commit()
        // A providers value that is not JSON gives an empty provider list, while the other saved
        // fields still load.
        assertEquals(state.copy(providers = emptyList(), searchApiKey = ""), AppStorage(context).load())
    }
}
