/*
 * Immutable conversation record that holds standard turns together with team discussion state.
 * With the defaults, it is a fresh standard conversation with a random UUID id and a default
 * title.
 */
package com.nordarel.tt

import java.util.UUID

data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "新建对话",
    val kind: ConversationKind = ConversationKind.STANDARD,
    val turns: List<Turn> = emptyList(),
    val teamMessages: List<TeamMessage> = emptyList(),
    val teamSummary: String = "",
    val teamDiscussionActive: Boolean = false,
    val teamRound: Int = 0,
    val latestHumanMessageId: String? = null,
    val teamProviderStates: List<TeamProviderState> = emptyList()
)
