package com.nordarel.tt

/**
 * The history panel must always point to an existing conversation. Deleting the
 * last chat creates a fresh default conversation.
 */
object ConversationListPolicy {
    fun afterDelete(
        conversations: List<Conversation>,
        deletedId: String,
    ): Pair<List<Conversation>, String> {
        // When the deleted id was the only one left, a new default conversation replaces it, so
        // first() never fails.
        val remaining = conversations.filterNot { it.id == deletedId }.ifEmpty { listOf(Conversation()) }
        return remaining to remaining.first().id
    }
}
