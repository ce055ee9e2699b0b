/*
 * Plain JVM tests of the policy objects that hold the app's pure rules. They cover reply states,
 * search decisions, team commands and mentions, inline markdown, team presence and when a
 * discussion may finish, context and memory limits, search context formatting, DNS fallback,
 * provider settings and URLs, titles, greeting times and languages. Each assertion feeds in small
 * literal input and checks the exact output, so the expected values document each rule's edge
 * cases.
 */
package com.nordarel.tt

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {
    /**
     * Builds a reply with no error and zero latency, so that only provider, status and text vary.
     */
    private fun reply(provider: Provider, status: ModelReplyStatus, text: String = "") = ModelReply(provider, text, null, 0, status)

    @Test fun modelReplyStates() {
        val waiting = ModelReplyStatePolicy.initial(listOf(chatgpt, vertex))
        assertEquals(listOf(reply(Provider.CHATGPT, ModelReplyStatus.WAITING), reply(Provider.VERTEX_AI, ModelReplyStatus.WAITING)), waiting)
        // markRunning changes only the named provider's reply to STREAMING. ChatGPT stays WAITING.
        val running = ModelReplyStatePolicy.markRunning(waiting, Provider.VERTEX_AI)
        assertEquals(listOf(ModelReplyStatus.WAITING, ModelReplyStatus.STREAMING), running.map { it.status })
        // complete stores Vertex's finished reply and reorders the list to follow the provider
        // order it was given.
        val done = ModelReplyStatePolicy.complete(running, reply(Provider.VERTEX_AI, ModelReplyStatus.COMPLETED, "v"), listOf(Provider.VERTEX_AI, Provider.CHATGPT))
        assertEquals(listOf(Provider.VERTEX_AI, Provider.CHATGPT), done.map { it.provider })
        val failed = reply(Provider.BEDROCK, ModelReplyStatus.FAILED)
        // Input statuses are COMPLETED, WAITING, FAILED and STREAMING. restore keeps the finished
        // ones and turns both unfinished ones into CANCELLED.
        assertEquals(
            listOf(ModelReplyStatus.COMPLETED, ModelReplyStatus.CANCELLED, ModelReplyStatus.FAILED, ModelReplyStatus.CANCELLED),
            ModelReplyStatePolicy.restore(done + failed + running.take(1).map { it.copy(status = ModelReplyStatus.STREAMING) }).map { it.status },
        )
    }

    @Test fun searchDecisions() {
        // The JSON is found inside surrounding prose. TRUE is accepted in any case, and the query
        // is trimmed.
        assertEquals(SearchDecision(true, "tera news"), SearchDecisionPolicy.parse("Sure: {\"shouldSearch\": TRUE, \"query\": \" tera news \"}.", "q"))
        // A blank query falls back to the original prompt "q".
        assertEquals(SearchDecision(true, "q"), SearchDecisionPolicy.parse("{\"shouldSearch\":true,\"query\":\"\"}", "q"))
        // A missing shouldSearch means no search, even when a query is present. Text with no JSON
        // at all also means no search.
        assertEquals(SearchDecision(false, "q"), SearchDecisionPolicy.parse("{\"query\":\"x\"}", "q"))
        assertEquals(SearchDecision(false, "q"), SearchDecisionPolicy.parse("no json here", "q"))
    }

    @Test fun teamCommandsMentionsAndSuggestions() {
        // Commands are matched after trimming and without regard to case. A longer phrase such as
        // "Stop now" stays an ordinary message, trimmed.
        assertEquals(TeamCommand.StopDiscussion, TeamCommandPolicy.parse("  停止讨论 "))
        assertEquals(TeamCommand.StopDiscussion, TeamCommandPolicy.parse("STOP"))
        assertEquals(TeamCommand.Message("Stop now"), TeamCommandPolicy.parse(" Stop now "))
        val all = Provider.entries
        // Handles underscores, case and trailing punctuation. ChatGPT comes first even though it
        // is mentioned second.
        assertEquals(listOf(Provider.CHATGPT, Provider.VERTEX_AI), TeamCommandPolicy.mentionedProviders("@vertex_ai, and @ChatGPT!", all))
        // Only whole names count: "@ChatGPTx" and "@Customer" match nothing, though both begin
        // with a provider's name.
        assertEquals(emptyList<Provider>(), TeamCommandPolicy.mentionedProviders("@ChatGPTx @Customer", all))

        // A bare "@" at the end offers every provider, and a partial name filters the list. Once a
        // space follows the partial name, there are no suggestions.
        assertEquals(all, TeamMentionSuggestionPolicy.matching("hi @", all))
        assertEquals(listOf(Provider.VERTEX_AI), TeamMentionSuggestionPolicy.matching("hi @ver", all))
        assertEquals(emptyList<Provider>(), TeamMentionSuggestionPolicy.matching("hi @ver and", all))
        // apply replaces the partial mention with the display name and a trailing space. Text
        // without a mention is returned unchanged.
        assertEquals("hi @Vertex AI ", TeamMentionSuggestionPolicy.apply("hi @ver", Provider.VERTEX_AI))
        assertEquals("no mention", TeamMentionSuggestionPolicy.apply("no mention", Provider.VERTEX_AI))
    }

    @Test fun inlineMarkdown() {
        // Bold may span a newline. Only https links become Link tokens, so the ftp link stays
        // plain text.
        assertEquals(
            listOf(
                InlineMarkdownToken.Plain("a "), InlineMarkdownToken.Bold("b\nc"), InlineMarkdownToken.Plain(" "),
                InlineMarkdownToken.Link("docs", "https://d.example/x"), InlineMarkdownToken.Plain(" [f](ftp://g)"),
            ),
            InlineMarkdownPolicy.tokenize("a **b\nc** [docs](https://d.example/x) [f](ftp://g)"),
        )
        // Empty input still gives one empty Plain token, never an empty list.
        assertEquals(listOf(InlineMarkdownToken.Plain("")), InlineMarkdownPolicy.tokenize(""))
    }

    @Test fun teamPublishingPresenceAndFinishing() {
        // A COMPLETED reply that is blank, or NO_UPDATE after trimming, is not published. A FAILED
        // reply is always published, whatever its text.
        assertFalse(TeamProviderStatePolicy.shouldPublish(" no_update \n", ModelReplyStatus.COMPLETED))
        assertFalse(TeamProviderStatePolicy.shouldPublish(" ", ModelReplyStatus.COMPLETED))
        assertTrue(TeamProviderStatePolicy.shouldPublish("NO_UPDATE", ModelReplyStatus.FAILED))

        val typing = TeamProviderState(Provider.CHATGPT, isTyping = true, isSearching = true, isQuiet = true)
        // Searching takes priority over typing. A provider that is neither searching nor typing
        // but is quiet gets the quiet label. When the second argument is false, the idle label is
        // shown whatever the flags are.
        assertEquals("正在联网搜索", TeamProviderStatePolicy.presenceLabel(typing, true))
        assertEquals("已看过，暂不补充", TeamProviderStatePolicy.presenceLabel(typing.copy(isTyping = false, isSearching = false), true))
        assertEquals("空闲", TeamProviderStatePolicy.presenceLabel(typing, false))

        val user = TeamMessage(role = TeamMessageRole.USER, text = "q", round = 1)
        val fromChatgpt = TeamMessage(role = TeamMessageRole.PROVIDER, provider = Provider.CHATGPT, text = "a", round = 1)
        val stop = TeamMessage(role = TeamMessageRole.CONTROL, text = "stop", round = 1)
        val quiet = listOf(
            TeamProviderState(Provider.CHATGPT, lastSeenMessageId = user.id, isQuiet = true),
            TeamProviderState(Provider.VERTEX_AI, lastSeenMessageId = fromChatgpt.id, isQuiet = true),
        )
        val providers = listOf(Provider.CHATGPT, Provider.VERTEX_AI)
        val conversation = Conversation(teamMessages = listOf(user, fromChatgpt, stop), teamProviderStates = quiet)
        // ChatGPT has seen only the user message. Its own reply and the control message after it
        // do not block finishing, but Vertex must have seen ChatGPT's reply.
        assertTrue(TeamProviderStatePolicy.canFinishDiscussion(conversation, providers))
        // Vertex has not seen ChatGPT's reply yet
        assertFalse(TeamProviderStatePolicy.canFinishDiscussion(conversation.copy(teamProviderStates = TeamProviderStatePolicy.set(quiet, quiet[1].copy(lastSeenMessageId = user.id))), providers))
        // A pending reservation blocks finishing even when every provider is quiet and up to date.
        assertFalse(TeamProviderStatePolicy.canFinishDiscussion(conversation.copy(teamProviderStates = TeamProviderStatePolicy.set(quiet, quiet[0].copy(pendingReservationId = "r"))), providers))
        // With no providers, a discussion can never finish.
        assertFalse(TeamProviderStatePolicy.canFinishDiscussion(conversation, emptyList()))
        // New human input resets every provider's roundsWithoutHumanInput to 0.
        assertEquals(listOf(0, 0), TeamProviderStatePolicy.resetForHumanInput(quiet.map { it.copy(roundsWithoutHumanInput = 4) }, providers).map { it.roundsWithoutHumanInput })
    }

    @Test fun contextAndMemoryLimits() {
        // Twelve answered turns are followed by one with a blank summary and one still running.
        // The last two are skipped, and only the last 10 answered turns are kept as user and
        // assistant pairs: 20 messages, starting at p3.
        val turns = (1..12).map { Turn(prompt = "p$it", summary = "s$it") } + Turn(prompt = "blank") + Turn(prompt = "r", summary = "s", running = true)
        val history = ConversationContextPolicy.standardHistory(turns)
        assertEquals(20, history.size)
        assertEquals(listOf(ChatMessage("user", "p3"), ChatMessage("assistant", "s3")), history.take(2))

        val failed = TeamMessage(role = TeamMessageRole.PROVIDER, provider = Provider.CUSTOM, text = "x", round = 1, status = ModelReplyStatus.FAILED)
        val said = TeamMessage(role = TeamMessageRole.USER, text = " hi ", round = 1)
        // The failed provider message is left out. The user's text keeps its spaces after the user
        // label.
        assertEquals("[用户]  hi ", ConversationContextPolicy.teamTranscript(listOf(failed, said)))

        val messages = (1..301).map { TeamMessage(role = TeamMessageRole.USER, text = "m$it", round = 1) }
        // 300 messages are left as they are. At 301, only the last 100 are kept, and the summary
        // gains lines for m1 to m8 after the old summary.
        assertEquals(300, TeamMemoryPolicy.compressIfNeeded(Conversation(teamMessages = messages.take(300))).teamMessages.size)
        val compressed = TeamMemoryPolicy.compressIfNeeded(Conversation(teamMessages = messages, teamSummary = "old"))
        assertEquals(messages.takeLast(100), compressed.teamMessages)
        assertEquals("old\n" + (1..8).joinToString("\n") { "[用户] m$it" }, compressed.teamSummary)
    }

    @Test fun searchContextFormatting() {
        val long = "x".repeat(401)
        val boxes = (1..3).map { SearchContextEntry("Box$it", if (it == 1) "" else "https://b$it.example", "c", "e") }
        val results = (1..6).map { SearchContextEntry("R$it", if (it == 2) "" else "https://r$it.example", if (it == 1) long else "", "e") }
        val (context, sources) = SearchContextPolicy.format(results, boxes)
        // Boxes come before results. An entry with an empty URL still appears in the context: Box1
        // without a Source line, R2 with an empty one. Content longer than 400 characters is cut
        // to 400 plus an ellipsis.
        assertTrue(context.startsWith("[e] Box1: c\n\n[e] Box2: c\nSource: https://b2.example\n\n[e] R1\n${"x".repeat(400)}…\nSource: https://r1.example\n\n[e] R2\nSource: \n\n"))
        // At most two boxes and five results are used, so Box3 and R6 are dropped.
        assertFalse(context.contains("Box3") || context.contains("R6"))
        // Entries with empty URLs (Box1 and R2) are left out of the sources.
        assertEquals(listOf("Box2", "R1", "R3", "R4", "R5"), sources.map { it.title })
        val huge = SearchContextPolicy.format((1..5).map { SearchContextEntry("t", "u", "y".repeat(400) + "z".repeat(2000), "e") }, emptyList()).first
        // Even with five entries of 2,400 characters each, the whole context stays within 6,001
        // characters.
        assertTrue(huge.length <= 6_001)
    }

    /**
     * Builds a Dns whose lookup returns or throws whatever the given lambda does, whatever the
     * hostname.
     */
    private fun dns(answer: () -> List<InetAddress>) = object : Dns {
        override fun lookup(hostname: String) = answer()
    }

    @Test fun resilientDnsFallsBackInOrder() {
        val local = InetAddress.getByAddress("api.openai.com", byteArrayOf(127, 0, 0, 1))
        val fake = InetAddress.getByAddress("api.openai.com", byteArrayOf(198.toByte(), 18, 0, 1))
        val failing = dns { throw UnknownHostException("down") }
        val answering = dns { listOf(local) }
        assertEquals(listOf(local), ResilientDns(answering, listOf("Cloudflare" to failing)).lookup("api.openai.com"))
        assertEquals(listOf(fake, local), ResilientDns(dns { listOf(fake) }, listOf("Cloudflare" to failing, "Google" to answering)).lookup("api.openai.com"))
        assertEquals(listOf(fake), ResilientDns(dns { listOf(fake) }, listOf("Cloudflare" to failing)).lookup("api.openai.com"))
        // When the primary and every fallback fail or return nothing, an UnknownHostException is
        // thrown that carries two suppressed causes.
        val error = runCatching { ResilientDns(failing, listOf("Cloudflare" to failing, "Google" to dns { emptyList() })).lookup("x.example") }.exceptionOrNull()
        assertTrue(error is UnknownHostException)
        assertEquals(2, error!!.suppressed.size)
    }

    @Test fun providerSettingsAndUrls() {
        // The custom config is valid. A blank key, a blank custom endpoint, an endpoint with user
        // info and a malformed endpoint each give their own message.
        assertNull(ProviderConfigurationPolicy.error(custom))
        assertEquals("Credential 不能为空", ProviderConfigurationPolicy.error(chatgpt.copy(apiKey = " ")))
        assertEquals("Custom Endpoint 不能为空", ProviderConfigurationPolicy.error(custom.copy(endpoint = "")))
        assertEquals("Endpoint 不能包含用户信息或片段", ProviderConfigurationPolicy.error(custom.copy(endpoint = "https://u:p@custom.example/v1")))
        assertEquals("Endpoint 格式不正确", ProviderConfigurationPolicy.error(custom.copy(endpoint = "https://custom example")))
        // A ChatGPT config with an invalid endpoint still passes, so the endpoint is checked only
        // where the test shows it, for the custom provider.
        assertNull(ProviderConfigurationPolicy.error(chatgpt.copy(endpoint = "not a url")))
        // A COMPLETED reply whose text is blank still counts as a failed validation.
        assertEquals("服务未返回可验证的内容", CredentialValidationPolicy.error(reply(Provider.CHATGPT, ModelReplyStatus.COMPLETED, " ")))
        // The Bedrock model id is percent-encoded, with a space becoming %20 and ":" becoming %3A.
        assertEquals("anthropic.claude%3Av1%20x", BedrockModelPolicy.encodedModelId("anthropic.claude:v1 x"))
        // The Vertex model name is encoded as one path segment, so "/" becomes %2F. Streaming uses
        // streamGenerateContent with alt=sse.
        assertEquals(
            "https://aiplatform.googleapis.com/v1/publishers/google/models/gemini%2Fpro:streamGenerateContent?alt=sse",
            VertexAiProviderPolicy.endpoint("gemini/pro", true),
        )
    }

    @Test fun titlesListsTimesAndLanguages() {
        val fresh = Conversation(title = "t")
        // A fresh conversation's title is the first six words of the prompt, with extra spaces
        // collapsed. Once the conversation has turns, its title is kept.
        assertEquals("a b c d e f", ConversationTitlePolicy.titleFor(fresh, "  a  b c d e f g "))
        assertEquals("t", ConversationTitlePolicy.titleFor(fresh.copy(turns = listOf(Turn(prompt = "p"))), "new"))
        // Deleting the only conversation leaves one new conversation with a different id, and that
        // one is selected.
        val (remaining, selected) = ConversationListPolicy.afterDelete(listOf(fresh), fresh.id)
        assertEquals(selected, remaining.single().id)
        assertTrue(selected != fresh.id)

        // An unreadable hour gives 8, and minute 75 clamps to 59. Hour -3 clamps to 0, and "05"
        // reads as 5.
        assertEquals(8 to 59, GreetingTimePolicy.parse("x", "75"))
        assertEquals(0 to 5, GreetingTimePolicy.parse("-3", "05"))
        // Japanese or Chinese script in the query decides the search language over the chosen
        // option. With SYSTEM, the device language is used where it is supported (de); otherwise
        // it falls back to en (pt gives en). Choosing Chinese gives zh even for Latin text.
        assertEquals("ja", SearchLanguagePolicy.resolve("東京のニュース", LanguageOption.ENGLISH))
        assertEquals("zh", SearchLanguagePolicy.resolve("北京 news", LanguageOption.ENGLISH))
        assertEquals("de", SearchLanguagePolicy.resolve("news", LanguageOption.SYSTEM, "de"))
        assertEquals("en", SearchLanguagePolicy.resolve("news", LanguageOption.SYSTEM, "pt"))
        assertEquals("zh", SearchLanguagePolicy.resolve("news", LanguageOption.CHINESE, "en"))
        // With SYSTEM, a yue device gets the Chinese text and an empty device language gets the
        // English text.
        assertEquals("中", UiLanguagePolicy.text(LanguageOption.SYSTEM, "中", "en", "yue"))
        assertEquals("en", UiLanguagePolicy.text(LanguageOption.SYSTEM, "中", "en", ""))
    }
}
