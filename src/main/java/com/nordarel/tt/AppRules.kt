package com.nordarel.tt

// 常量：[text](http://url) 形式的链接。捕获组1 是显示文本、组2 是 URL。
val HTTP_MARKDOWN_LINK_REGEX = Regex("""\[([^]]+)]\((https?://[^)]+)\)""")

// 常量：**bold** 加粗标记；可跨行匹配。
val BOLD_MARKDOWN_REGEX = Regex("""\*\*(.+?)\*\*""", RegexOption.DOT_MATCHES_ALL)
