package com.nordarel.tt

import java.util.UUID

/**
 * One user question and the model replies to it.
 */
data class Turn(
    val id: String = UUID.randomUUID().toString(),
    val prompt: String,
    val replies: List<ModelReply> = emptyList(),
    val summary: String = "",
    val adjudicator: Provider = Provider.CHATGPT,
    val running: Boolean = false,
    val searchUsed: Boolean = false,
    val searchSources: List<SearchSource> = emptyList(),
)
