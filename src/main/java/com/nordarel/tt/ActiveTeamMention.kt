/*
 * Value type pairing an Int start with a query String; equality compares both fields.
 */
package com.nordarel.tt

data class ActiveTeamMention(val start: Int, val query: String)
