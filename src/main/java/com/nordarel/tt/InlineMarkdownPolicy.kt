/*
 * Splits text into plain, link and bold tokens. It repeatedly takes the regex match that starts
 * earliest at or after the cursor, emitting any skipped text as plain.
 */
package com.nordarel.tt

object InlineMarkdownPolicy {
    fun tokenize(text: String): List<InlineMarkdownToken> {
        val tokens = mutableListOf<InlineMarkdownToken>()
        var cursor = 0
        while (cursor < text.length) {
            val nextLink = HTTP_MARKDOWN_LINK_REGEX.find(text, cursor)
            val nextBold = BOLD_MARKDOWN_REGEX.find(text, cursor)
            // If both matches start at the same position, the link wins, because minByOrNull keeps
            // the first of equal elements.
            val next = listOfNotNull(nextLink?.let { it.range.first to it }, nextBold?.let { it.range.first to it })
                .minByOrNull { it.first }?.second ?: break
            if (next.range.first > cursor) tokens += InlineMarkdownToken.Plain(text.substring(cursor, next.range.first))
            if (next.value.startsWith("[")) {
                tokens += InlineMarkdownToken.Link(next.groupValues[1], next.groupValues[2])
            } else {
                tokens += InlineMarkdownToken.Bold(next.groupValues[1])
            }
            cursor = next.range.last + 1
        }
        if (cursor < text.length) tokens += InlineMarkdownToken.Plain(text.substring(cursor))
        // Empty input gives one empty plain token, never an empty list.
        return tokens.ifEmpty { listOf(InlineMarkdownToken.Plain("")) }
    }
}
