package com.nordarel.tt

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not a test: its name does not end in Test): launches MainActivity under Robolectric with
 * the phone's part stood in (PhoneEnvironment), accepts the first-start disclosure, saves the
 * stand-in's ChatGPT and Vertex AI keys through the app's own validation (which asks the stand-in),
 * optionally sends -Dtera.prompt, then writes target/tera.png and prints the texts on screen.
 *   mvn -q test -Dtest=StartTera -Dsurefire.failIfNoSpecifiedTests=false [-Dtera.prompt="..."]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTera {
    @get:Rule(order = 0) val phone = PhoneEnvironment()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        println("== first start")
        printTexts()
        compose.onNodeWithText("Accept").performClick()
        val vm = compose.activity.getViewModelForTest()
        for (config in listOf(
            ProviderConfig(Provider.CHATGPT, Provider.CHATGPT.defaultModel, StandInServer.OPENAI_KEY),
            ProviderConfig(Provider.VERTEX_AI, Provider.VERTEX_AI.defaultModel, StandInServer.VERTEX_KEY),
        )) println("== ${config.provider.label}: " + (runBlocking { vm.validateAndSaveProvider(config) } ?: "validated by the stand-in and saved"))
        vm.setSearchApiKey(StandInServer.SEARCH_KEY)
        System.getProperty("tera.prompt")?.takeIf { it.isNotBlank() }?.let { prompt ->
            vm.send(prompt)
            awaitMain(60_000) { !vm.state.sending && !vm.selected.teamDiscussionActive }
        }
        compose.waitForIdle()
        println("== chat screen")
        printTexts()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/tera.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${bitmap.width}x${bitmap.height}: ${file.absolutePath}")
    }

    private fun printTexts() {
        compose.waitForIdle()
        fun walk(node: SemanticsNode) {
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotEmpty)) } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            if (texts.isNotEmpty()) println("  " + texts.joinToString(" "))
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
    }
}
