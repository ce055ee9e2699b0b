/*
 * The search verdict: whether to search, and the query to use.
 */
package com.nordarel.tt

data class SearchDecision(val shouldSearch: Boolean, val query: String)
