/*
 * Holds one search source's title and URL as a value.
 */
package com.nordarel.tt

data class SearchSource(
    val title: String,
    val url: String,
)
