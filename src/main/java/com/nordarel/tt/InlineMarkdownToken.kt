package com.nordarel.tt

sealed interface InlineMarkdownToken {
    data class Plain(val text: String) : InlineMarkdownToken
    data class Bold(val text: String) : InlineMarkdownToken
    data class Link(val label: String, val url: String) : InlineMarkdownToken
}
