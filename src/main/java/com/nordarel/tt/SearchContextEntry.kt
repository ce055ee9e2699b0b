/*
 * One search hit or infobox, given as title, URL, text and engine name, for SearchContextPolicy to
 * format.
 */
package com.nordarel.tt

data class SearchContextEntry(
    val title: String,
    val url: String,
    val content: String,
    val engine: String,
)
