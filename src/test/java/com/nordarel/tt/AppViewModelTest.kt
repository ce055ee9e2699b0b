/*
 * Drives AppViewModel end to end on Robolectric inside the PhoneEnvironment rule, covering
 * standard chats, online search, team discussions, stopping and restarts. viewModel() builds a
 * fresh model, saves each given provider config and sets the search switch before the test acts.
 * Replies finish off the main thread and post back, so tests poll with awaitMain until a condition
 * holds. Several tests snapshot BackgroundExecutionController.activeWorkForTest() before sending
 * and wait until it returns to that value, which proves that every job they started released its
 * background work, cancelled jobs included.
 */
package com.nordarel.tt

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    @get:Rule val phone = PhoneEnvironment()

    /**
     * The configs are saved in argument order, and the search switch is set last, so each test
     * starts from the same known settings.
     */
    private fun viewModel(vararg configs: ProviderConfig, search: Boolean = false) =
        AppViewModel(ApplicationProvider.getApplicationContext()).apply {
            configs.forEach { saveProvider(it) }
            setSearch(search)
        }

    @Test fun standardSendStreamsEveryReplyAndTheSummarizerMergesThem() {
        val vm = viewModel(vertex, chatgpt)
        vm.setSummarizer(Provider.VERTEX_AI)
        vm.send("  What is tera? ")
        val seen = mutableSetOf<ModelReplyStatus>()
        // Records every reply status seen on each poll, so the test can prove that replies passed
        // through STREAMING before the turn stopped running.
        awaitMain { vm.selected.turns.single().apply { replies.forEach { seen += it.status } }.running.not() }
        val turn = vm.selected.turns.single()
        assertTrue(ModelReplyStatus.STREAMING in seen)
        // Vertex was saved first, yet the replies list ChatGPT first, so reply order does not
        // follow the order in which providers were saved.
        assertEquals(listOf(Provider.CHATGPT, Provider.VERTEX_AI), turn.replies.map { it.provider })
        assertEquals(listOf("**gpt-4o-mini** answers: What is tera?", "**gemini-2.0-flash** answers: What is tera?"), turn.replies.map { it.text })
        // The summary comes from the chosen summarizer and names both providers. The prompt was
        // trimmed of its surrounding spaces, which also made the turn's text the conversation
        // title.
        assertEquals("Merged answer (ChatGPT, Vertex AI): **gpt-4o-mini** answers: What is tera? / **gemini-2.0-flash** answers: What is tera?", turn.summary)
        assertEquals(Provider.VERTEX_AI, turn.adjudicator)
        assertEquals("What is tera?", vm.selected.title)
        assertFalse(vm.state.sending)
    }

    @Test fun stopCancelsTheRunningTurn() {
        val vm = viewModel(chatgpt)
        // Taken before sending, so the later checks can wait for the count to return to this
        // value.
        val work = BackgroundExecutionController.activeWorkForTest()
        vm.send("a question to stop")
        // Stops at once, before any reply can arrive, so the only reply is CANCELLED and the turn
        // is no longer running as soon as the call returns.
        vm.stopCurrentResponse()
        val turn = vm.selected.turns.single()
        assertFalse(turn.running)
        assertEquals(listOf(ModelReplyStatus.CANCELLED), turn.replies.map { it.status })
        // the cancelled job still ends its background work, and publishes nothing
        awaitMain { BackgroundExecutionController.activeWorkForTest() == work }
        assertEquals("", vm.selected.turns.single().summary)

        // stop also ends the turn when another chat was opened after sending
        vm.send("another question to stop")
        // Opens a second chat before stopping, to show that stop still reaches the conversation
        // that holds the running turn, which the list keeps last.
        vm.newConversation(ConversationKind.STANDARD)
        vm.stopCurrentResponse()
        assertEquals(listOf(false, false), vm.state.conversations.last().turns.map { it.running })
        awaitMain { BackgroundExecutionController.activeWorkForTest() == work }
    }

    @Test fun aNewsQuestionIsSearchedAndAFailedSearchStillAnswers() {
        // With search on but no search key, the search request gets HTTP 401. The error message
        // carries the request URL and the cause, yet the turn still answers without search.
        val vm = viewModel(chatgpt, search = true)
        vm.send("Kestrel latest news")
        awaitMain { !vm.selected.turns.last().running }
        assertTrue(vm.state.errorMessage!!.startsWith("Online search failed\n\nRequest URL: https://search.example/api/search\n\njava.lang.IllegalStateException: HTTP 401"))
        assertFalse(vm.selected.turns.last().searchUsed)
        assertEquals("**gpt-4o-mini** answers: Kestrel latest news", vm.selected.turns.last().summary)

        vm.clearError()
        // With the right key, the second turn is searched: it records the sources, and its summary
        // ends with a markdown link to one of them.
        vm.setSearchApiKey(StandInServer.SEARCH_KEY)
        vm.send("Kestrel latest news")
        awaitMain { vm.selected.turns.size == 2 && !vm.selected.turns.last().running }
        val turn = vm.selected.turns.last()
        assertTrue(turn.searchUsed)
        assertTrue(SearchSource("Kestrel 3.0 released", "https://news.search.example/kestrel-3") in turn.searchSources)
        assertTrue(turn.summary, turn.summary.endsWith("- [Kestrel 3.0 released](https://news.search.example/kestrel-3)"))
        assertEquals(null, vm.state.errorMessage)
    }

    @Test fun aTeamMessageGetsOneReplyFromEachProviderAndTheDiscussionEnds() {
        val vm = viewModel(chatgpt, vertex)
        vm.newConversation(ConversationKind.TEAM)
        val work = BackgroundExecutionController.activeWorkForTest()
        vm.send("what do you think, @ChatGPT?")
        // Checked right after send, without waiting, so starting a discussion has to happen
        // synchronously.
        assertTrue(vm.selected.teamDiscussionActive)
        awaitMain { !vm.selected.teamDiscussionActive }
        val messages = vm.selected.teamMessages
        // The user message comes first with no provider, then exactly one reply from each
        // provider. The @ChatGPT mention is recorded on the user message.
        assertEquals(listOf(null, Provider.CHATGPT, Provider.VERTEX_AI), messages.map { it.provider })
        assertEquals(listOf(Provider.CHATGPT), messages.first().mentionedProviders)
        assertTrue(messages[1].text.startsWith("**ChatGPT** (gpt-4o-mini) on \"what do you think, @ChatGPT?\""))
        // The discussion ends only once every provider is quiet and none is still typing.
        assertTrue(vm.selected.teamProviderStates.all { it.isQuiet && !it.isTyping })
        awaitMain { vm.teamJobs.isEmpty() }
        // After the team jobs drain, the background work count is back to its value before
        // sending.
        assertEquals(work, BackgroundExecutionController.activeWorkForTest())
    }

    @Test fun aRestartDoesNotResumeADiscussion() {
        val vm = viewModel(chatgpt)
        val team = Conversation(
            kind = ConversationKind.TEAM, teamDiscussionActive = true,
            teamProviderStates = listOf(TeamProviderState(Provider.CHATGPT, lastSeenMessageId = "m", pendingReservationId = "r", pendingTriggerMessageId = "m", isTyping = true)),
        )
        // Puts in a conversation that is mid-discussion with a pending reservation, then builds a
        // new AppViewModel, which loads whatever was saved.
        vm.replaceStateForTest(vm.state.copy(conversations = listOf(team), selectedId = team.id))
        val restarted = AppViewModel(ApplicationProvider.getApplicationContext()).selected
        assertFalse(restarted.teamDiscussionActive)
        // After the restart, the discussion flag, the reservation, the trigger and typing are all
        // cleared. Only lastSeenMessageId is kept.
        assertEquals(listOf(TeamProviderState(Provider.CHATGPT, lastSeenMessageId = "m")), restarted.teamProviderStates)
    }

    @Test fun stopEndsARunningDiscussion() {
        val vm = viewModel(chatgpt, vertex)
        vm.newConversation(ConversationKind.TEAM)
        val work = BackgroundExecutionController.activeWorkForTest()
        vm.send("hello team")
        // "Stop" is read as the stop command, not as a message. It ends the discussion and empties
        // teamJobs before send returns.
        vm.send("Stop")
        val conversation = vm.selected
        assertFalse(conversation.teamDiscussionActive)
        assertEquals(TeamControlIntent.STOP_DISCUSSION, conversation.teamMessages.last().controlIntent)
        assertTrue(vm.teamJobs.isEmpty())
        // Runs the main looper, waits in real time, then runs it again, so any reply that escaped
        // cancellation would have time to post. Only the user message and the control message
        // remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(2, vm.selected.teamMessages.size)
        awaitMain { BackgroundExecutionController.activeWorkForTest() == work }
    }
}
