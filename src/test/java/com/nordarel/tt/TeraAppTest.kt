package com.nordarel.tt

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontWeight
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeraAppTest {
    @get:Rule(order = 0) val phone = PhoneEnvironment()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.getViewModelForTest()

    private fun ready(vararg configs: ProviderConfig) {
        vm.acceptDisclosure()
        configs.forEach(vm::saveProvider)
        vm.setSearch(false)
        compose.waitForIdle()
    }

    private fun awaitText(text: String) {
        awaitMain { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun settings(vararg scrollTo: String) {
        compose.onNodeWithContentDescription("Settings").performClick()
        scrollTo.forEach { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it)) }
    }

    @Test fun aProviderIsListedOnlyOnceItsKeyWorks() {
        ready()
        settings()
        compose.onNodeWithText("Add provider").performClick()
        field("API Key").performTextInput("wrong")
        compose.onNodeWithText("Save").performClick()
        awaitText("Validation failed：HTTP 401: invalid API key")
        assertEquals(emptyList<ProviderConfig>(), vm.state.providers)

        field("API Key").performTextReplacement(StandInServer.OPENAI_KEY)
        compose.onNodeWithText("Save").performClick()
        awaitMain { vm.state.providers.isNotEmpty() }
        compose.waitForIdle()
        compose.onNodeWithText("Validation failed", substring = true).assertDoesNotExist()
        compose.onNodeWithText("gpt-4o-mini").assertExists()
        assertEquals(listOf(chatgpt), vm.state.providers)
    }

    @Test fun aQuestionShowsEveryReplyAndTheSummaryWithBoldAndLinks() {
        ready(chatgpt, vertex)
        compose.onNode(hasSetTextAction()).performTextInput("Read [the docs](https://docs.example/tera)")
        compose.onNode(hasSetTextAction()).performImeAction()
        awaitText("Merged answer (ChatGPT, Vertex AI)")
        compose.onNodeWithText("ChatGPT · Done").assertExists()
        compose.onNodeWithText("Vertex AI · Done").assertExists()
        val reply = compose.onNodeWithText("gpt-4o-mini answers: Read the docs").fetchSemanticsNode().config[SemanticsProperties.Text].single()
        assertTrue(reply.spanStyles.any { it.item.fontWeight == FontWeight.Bold && reply.substring(it.start, it.end) == "gpt-4o-mini" })
        assertEquals("https://docs.example/tera", (reply.getLinkAnnotations(0, reply.length).single().item as LinkAnnotation.Url).url)
    }

    @Test fun aTeamChatSuggestsMentionsShowsEveryReplyAndStops() {
        ready(chatgpt, vertex)
        compose.onNodeWithContentDescription("Conversations").performClick()
        compose.onNodeWithText("New Team chat").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("@")
        compose.onNodeWithText("@Vertex AI").assertExists()
        compose.onNodeWithText("@ChatGPT").performClick()
        compose.onNode(hasSetTextAction()).assert(hasText("@ChatGPT "))
        compose.onNode(hasSetTextAction()).performTextInput("what now?")
        compose.onNodeWithContentDescription("Send").performClick()
        assertEquals(listOf(Provider.CHATGPT), vm.selected.teamMessages.first { it.role == TeamMessageRole.USER }.mentionedProviders)
        compose.onNodeWithText("Vertex AI: ", substring = true).assertExists()
        awaitText("ChatGPT (gpt-4o-mini) on \"@ChatGPT what now?\"")
        awaitText("Vertex AI (gemini-2.0-flash) on")

        compose.onNode(hasSetTextAction()).performTextReplacement("and now?")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.onNodeWithContentDescription("Stop").performClick()
        compose.onNodeWithText("Discussion stopped").assertExists()
        compose.onNodeWithContentDescription("Stop").assertDoesNotExist()
        assertEquals(false, vm.selected.teamDiscussionActive)
    }

    @Test fun aConversationIsRenamedAndDeleted() {
        ready()
        compose.onNodeWithContentDescription("Conversations").performClick()
        compose.onNodeWithText("New chat").performClick()
        compose.onNodeWithContentDescription("Conversations").performClick()
        compose.onAllNodesWithContentDescription("Rename")[0].performClick()
        field("New chat").performTextReplacement("Trip plans")
        compose.onNodeWithText("Save").performClick()
        assertEquals("Trip plans", vm.selected.title)
        assertEquals(2, compose.onAllNodesWithText("Trip plans").fetchSemanticsNodes().size)

        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        compose.onNodeWithText("Trip plans").assertDoesNotExist()
        assertEquals(listOf("新建对话"), vm.state.conversations.map { it.title })
    }

    @Test fun switchingTheLanguageChangesTheTexts() {
        ready()
        settings()
        compose.onNodeWithText("中文").performClick()
        compose.onNodeWithText("联网搜索").assertExists()
        compose.onNodeWithText("Web search").assertDoesNotExist()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Web search").assertExists()
        assertEquals(LanguageOption.ENGLISH, vm.state.selectedLanguage)
    }

    @Test fun everySettingReachesTheState() {
        ready(chatgpt, vertex)
        val before = vm.state
        settings()
        compose.onNode(hasText("Vertex AI") and !hasText("gemini-2.0-flash")).performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Search API key"))
        field("Search API key").performTextInput(" key-1 ")
        listOf("Web search", "Send on Enter", "Debug logging", "Notifications", "Daily greeting").forEach {
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it))
            compose.onNodeWithText(it).performClick()
        }
        assertEquals(
            before.copy(
                summarizer = Provider.VERTEX_AI, searchApiKey = "key-1", searchEnabled = true, sendOnEnter = false,
                debugLogging = true, notificationsEnabled = false, greetingEnabled = false, currentScreen = AppScreen.SETTINGS,
            ),
            vm.state,
        )
    }

    @Test fun theGreetingTimeIsParsedAndScheduled() {
        ready()
        settings("Set time")
        field("Hour").performTextReplacement("7")
        field("Minute").performTextReplacement("x")
        compose.onNodeWithText("Set time").performClick()
        assertEquals(7 to 0, vm.state.greetingHour to vm.state.greetingMinute)
        field("Minute").assert(hasText("00"))
        val work = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("daily_greeting").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // the start scheduled 08:00; Set time moves the first run to 07:00
        val first = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + work.initialDelayMillis }
        assertEquals(7, first.get(Calendar.HOUR_OF_DAY))
    }

    @Test fun helpWritesToSupport() {
        ready()
        settings("Help & feedback")
        compose.onNodeWithText("Help & feedback").performClick()
        val started = generateSequence { shadowOf(compose.activity).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_SENDTO && it.dataString == HelpPolicy.SUPPORT_MAILTO })
    }
}
