/*
 * Holds search context text together with its list of sources.
 */
package com.nordarel.tt

internal data class SearchPayload(
    val context: String,
    val sources: List<SearchSource>,
)
