/*
 * Builds a two-message prompt that asks a model whether the input needs web search, then parses
 * its loose JSON reply into a SearchDecision with regexes instead of a JSON parser.
 */
package com.nordarel.tt

object SearchDecisionPolicy {
    /**
     * The system message asks for a search only when current data or fact-checking is needed, and
     * it demands JSON with shouldSearch and query; the user message adds examples.
     */
    fun messages(input: String): List<ChatMessage> = listOf(
        ChatMessage(
            "system",
            "你负责判断用户输入是否需要联网搜索。只有问题依赖最新资料、实时状态、精确事实核验或深入资料研究时才搜索。寒暄、测试消息、创作、翻译、改写、常识解释、数学计算和仅依据已有上下文即可回答的问题不要搜索。只返回 JSON：{\"shouldSearch\":true|false,\"query\":\"需要搜索时的简洁搜索词，否则为空字符串\"}。",
        ),
        ChatMessage(
            "user",
            "用户输入：$input\n\n示例：你好、测试、谢谢 → false；今天的新闻、当前价格、最新版本、需要查证的资料 → true。",
        ),
    )

    fun parse(raw: String, fallbackQuery: String): SearchDecision {
        // Keeps the text between the first { and the last }, dropping any prose around the JSON;
        // with no braces the result is blank, so no search is made.
        val json = raw
            .substringAfter('{', "")
            .substringBeforeLast('}', "")
        if (json.isBlank()) return SearchDecision(false, fallbackQuery)

        // A missing or non-boolean shouldSearch also means no search; the match ignores case, so
        // TRUE counts.
        val shouldSearch = Regex("\"shouldSearch\"\\s*:\\s*(true|false)", RegexOption.IGNORE_CASE)
            .find(json)
            ?.groupValues
            ?.get(1)
            ?.equals("true", ignoreCase = true)
            ?: return SearchDecision(false, fallbackQuery)
        // Literal \n becomes a space, and a blank or missing query falls back, so "query":"  "
        // yields fallbackQuery.
        val query = Regex("\"query\"\\s*:\\s*\"([^\"]*)\"")
            .find(json)
            ?.groupValues
            ?.get(1)
            ?.replace("\\n", " ")
            ?.replace("\\\"", "\"")
            ?.trim()
            ?.ifBlank { fallbackQuery }
            ?: fallbackQuery

        return SearchDecision(shouldSearch, query)
    }
}
