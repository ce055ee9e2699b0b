/*
 * Uses the first six space-separated words of the first prompt as the title; later prompts keep
 * the stored title.
 */
package com.nordarel.tt

object ConversationTitlePolicy {
    private const val MAX_WORDS = 6

    fun titleFor(conversation: Conversation, prompt: String): String =
        if (conversation.turns.isEmpty() && conversation.teamMessages.isEmpty()) {
            prompt.trim().split(" ").filter(String::isNotEmpty).take(MAX_WORDS).joinToString(" ")
        } else {
            conversation.title
        }
}
