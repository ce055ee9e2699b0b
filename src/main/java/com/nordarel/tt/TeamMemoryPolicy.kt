/*
 * Keeps team history bounded: past 300 messages, only the latest 100 stay, and dropped ones feed
 * the summary.
 */
package com.nordarel.tt

internal object TeamMemoryPolicy {
    const val COMPRESSION_THRESHOLD = 300
    const val RECENT_MESSAGE_WINDOW = 100

    fun compressIfNeeded(conversation: Conversation): Conversation {
        if (conversation.teamMessages.size <= COMPRESSION_THRESHOLD) return conversation
        val removed = conversation.teamMessages.dropLast(RECENT_MESSAGE_WINDOW)
        // Only the first 8 dropped messages are summarised: with 301 messages, 201 drop but only 8
        // survive as text.
        val summary = removed
            .take(8)
            .joinToString("\n") { "[${it.author}] ${it.text.trim()}" }
        return conversation.copy(
            teamMessages = conversation.teamMessages.takeLast(RECENT_MESSAGE_WINDOW),
            teamSummary = listOf(conversation.teamSummary, summary)
                .filter { it.isNotBlank() }
                .joinToString("\n"),
        )
    }
}
