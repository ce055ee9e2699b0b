/*
 * Lists the two kinds a conversation can be: standard or team.
 */
package com.nordarel.tt

enum class ConversationKind { STANDARD, TEAM }
