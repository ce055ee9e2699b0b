package com.nordarel.tt

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

internal val chatgpt = ProviderConfig(Provider.CHATGPT, "gpt-4o-mini", StandInServer.OPENAI_KEY)
internal val vertex = ProviderConfig(Provider.VERTEX_AI, "gemini-2.0-flash", StandInServer.VERTEX_KEY)
internal val bedrock = ProviderConfig(Provider.BEDROCK, "anthropic.claude-3-haiku-20240307-v1:0", StandInServer.BEDROCK_KEY, StandInServer.BEDROCK_REGION)
internal val custom = ProviderConfig(Provider.CUSTOM, "local-model", StandInServer.CUSTOM_KEY, endpoint = StandInServer.CUSTOM_ENDPOINT)

/**
 * Runs the main looper (and its clock, for coroutine delays) until the condition holds.
 */
internal fun awaitMain(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
