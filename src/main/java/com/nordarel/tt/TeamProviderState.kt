/*
 * Holds one provider's progress in a conversation: the last message seen, a pending reservation
 * and trigger, the rounds since human input, and typing, quiet and searching flags with
 * timestamps.
 */
package com.nordarel.tt

data class TeamProviderState(
    val provider: Provider,
    val lastSeenMessageId: String? = null,
    val pendingReservationId: String? = null,
    val pendingTriggerMessageId: String? = null,
    val roundsWithoutHumanInput: Int = 0,
    val isTyping: Boolean = false,
    val isQuiet: Boolean = false,
    val isSearching: Boolean = false,
    val typingStartedAt: Long? = null,
    val lastPublishedAt: Long? = null
)
