/*
 * Filtering happens before truncation, so each cap counts only finished entries; standard history
 * becomes user and assistant message pairs, while team messages become newline-joined "[author]
 * text" lines, optionally limited to one provider.
 */
package com.nordarel.tt

/**
 * Builds bounded conversation context from the most recent completed turns and team messages.
 */
object ConversationContextPolicy {
    const val STANDARD_TURN_LIMIT = 10
    const val TEAM_SHARED_MESSAGE_LIMIT = 100
    const val TEAM_PROVIDER_MESSAGE_LIMIT = 50

    fun standardHistory(turns: List<Turn>): List<ChatMessage> =
        turns.filter { !it.running && it.summary.isNotBlank() }.takeLast(STANDARD_TURN_LIMIT).flatMap {
            listOf(ChatMessage("user", it.prompt), ChatMessage("assistant", it.summary))
        }

    fun teamTranscript(messages: List<TeamMessage>): String =
        messages.filter { it.status == ModelReplyStatus.COMPLETED }.takeLast(TEAM_SHARED_MESSAGE_LIMIT)
            .joinToString("\n") { "[${it.author}] ${it.text}" }

    fun teamProviderTranscript(provider: Provider, messages: List<TeamMessage>): String =
        messages.filter { it.provider == provider && it.status == ModelReplyStatus.COMPLETED }
            .takeLast(TEAM_PROVIDER_MESSAGE_LIMIT).joinToString("\n") { "[${it.author}] ${it.text}" }
}
