/*
 * Turns search output into prompt context text plus a source list. It takes up to two infoboxes
 * first and then up to five results, writes each as an engine-tagged block, and joins the blocks
 * with blank lines.
 */
package com.nordarel.tt

object SearchContextPolicy {
    const val CONTENT_CHAR_LIMIT = 400
    const val CONTEXT_CHAR_LIMIT = 6_000

    fun format(
        results: List<SearchContextEntry>,
        infoboxes: List<SearchContextEntry>,
    ): Pair<String, List<SearchSource>> {
        val parts = mutableListOf<String>()
        val sources = mutableListOf<SearchSource>()
        infoboxes.take(2).forEach {
            val content = it.content.truncated()
            // Infoboxes drop the Source line when the URL is blank, but results always print it;
            // both kinds add a source only for a non-blank URL.
            val source = if (it.url.isBlank()) "" else "\nSource: ${it.url}"
            parts += "[${it.engine}] ${it.title}: $content$source"
            if (it.url.isNotBlank()) sources += SearchSource(it.title, it.url)
        }
        results.take(5).forEach {
            val content = if (it.content.isBlank()) "" else "\n${it.content.truncated()}"
            parts += "[${it.engine}] ${it.title}$content\nSource: ${it.url}"
            if (it.url.isNotBlank()) sources += SearchSource(it.title, it.url)
        }
        var context = parts.joinToString("\n\n")
        // Each content is capped at 400 chars and the whole text at 6,000, with "…" appended, so a
        // 6,500-char context becomes 6,001 chars; the source list is not trimmed with it.
        if (context.length > CONTEXT_CHAR_LIMIT) context = context.take(CONTEXT_CHAR_LIMIT) + "…"
        return context to sources
    }

    private fun String.truncated(): String = if (length > CONTENT_CHAR_LIMIT) take(CONTENT_CHAR_LIMIT) + "…" else this
}
