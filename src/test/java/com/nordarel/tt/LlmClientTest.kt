/*
 * Runs LlmClient on the plain JVM against StandInServer, which is started once for the whole
 * class. Tests call suspend functions through runBlocking. They cover whole and streamed answers
 * for each provider config, credential validation, one retry of a dropped stream, and search
 * results and errors.
 */
package com.nordarel.tt

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test

class LlmClientTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = StandInServer.start()
    }

    private val client = LlmClient()
    private val question = listOf(ChatMessage("system", "Be brief."), ChatMessage("user", "What is tera?"))

    @Test fun everyProviderAnswersAndStreamsInOrder() = runBlocking {
        for (config in listOf(chatgpt, vertex, bedrock, custom)) {
            val whole = client.ask(config, question)
            // latencyMs is copied from the actual reply because timing differs on each run. Every
            // other field must match exactly.
            assertEquals(ModelReply(config.provider, "**${config.model}** answers: What is tera?", null, whole.latencyMs, ModelReplyStatus.COMPLETED), whole)
            val deltas = mutableListOf<String>()
            // The last callback runs on a retry. It fails the test here, because a healthy stream
            // must not be retried.
            val streamed = client.askStreaming(config, question, { deltas += it }, { fail("no retry expected") })
            assertEquals(whole.text, streamed.text)
            // Bedrock is left out of the delta checks. For it, only the final streamed text is
            // compared.
            if (config.provider != Provider.BEDROCK) {
                assertTrue(deltas.size > 1)
                assertEquals(whole.text, deltas.joinToString(""))
            }
        }
    }

    @Test fun validationNamesWrongKeyAndBlankModel() = runBlocking {
        // validateCredentials returns null when the credentials work, and a message otherwise. The
        // blank model, blank region and non-HTTPS endpoint cases return their messages as well.
        assertNull(client.validateCredentials(vertex))
        assertEquals("HTTP 401: invalid API key", client.validateCredentials(vertex.copy(apiKey = "wrong")))
        assertEquals("模型编号不能为空", client.validateCredentials(chatgpt.copy(model = "")))
        assertEquals("Bedrock 区域不能为空", client.validateCredentials(bedrock.copy(region = "")))
        assertEquals("Endpoint 必须是有效的 HTTPS 地址", client.validateCredentials(custom.copy(endpoint = "http://custom.example/v1")))
    }

    @Test fun droppedStreamIsRetriedOnceAndAFailingOneFails() = runBlocking {
        var retries = 0
        val deltas = mutableListOf<String>()
        // The random UUID makes the prompt different on each run. The retry callback clears the
        // deltas, so the joined deltas must match only the retried stream.
        val reply = client.askStreaming(chatgpt, listOf(ChatMessage("user", "[drop-once] ${UUID.randomUUID()}")), { deltas += it }, { retries++; deltas.clear() })
        assertEquals(1, retries)
        assertEquals(ModelReplyStatus.COMPLETED, reply.status)
        assertEquals(reply.text, deltas.joinToString(""))

        // A wrong key also triggers exactly one retry (the count goes from 1 to 2) before the
        // reply is reported as FAILED with the HTTP 401 text.
        val failed = client.askStreaming(custom.copy(apiKey = "wrong"), question, {}, { retries++ })
        assertEquals(2, retries)
        assertEquals(ModelReplyStatus.FAILED, failed.status)
        assertTrue(failed.error!!.startsWith("HTTP 401: "))
    }

    @Test fun searchGivesContextAndSourcesAndA401IsNotRetried() = runBlocking {
        val payload = client.search("Kestrel latest release", StandInServer.SEARCH_KEY, "en")
        assertTrue(payload.context, payload.context.startsWith("[standin] Kestrel programming language: Kestrel is an invented"))
        assertTrue(payload.context.contains("Source: https://news.search.example/kestrel-3"))
        assertEquals(SearchSource("Kestrel 3.0 released", "https://news.search.example/kestrel-3"), payload.sources[1])

        // Search with a wrong key must fail in under a second, which shows a 401 from search is
        // given up on at once.
        val started = System.currentTimeMillis()
        val error = runCatching { client.search("Kestrel", "wrong", "en") }.exceptionOrNull()
        assertEquals("HTTP 401: invalid API key", error?.message)
        assertTrue(System.currentTimeMillis() - started < 1_000)
    }
}
