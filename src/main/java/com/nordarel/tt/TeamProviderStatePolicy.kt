/*
 * Keeps each provider's discussion state in an immutable list. Lookups fall back to a fresh
 * default, and updates replace an entry while keeping enum order. It also decides when a team
 * discussion can end. Human input clears the quiet flags. Completion needs every provider quiet,
 * idle and with nothing pending, and finishing adds a check that each provider has seen the latest
 * message from others.
 */
package com.nordarel.tt

object TeamProviderStatePolicy {
    const val SILENT_ROUND_LIMIT: Int = 10

    /**
     * A missing provider yields a new default state that is not added to the list.
     */
    fun stateFor(
        states: List<TeamProviderState>,
        provider: Provider,
    ): TeamProviderState = states.find { it.provider == provider } ?: TeamProviderState(provider)

    /**
     * Removes any entry for the same provider before appending, so duplicates collapse to one;
     * sorting by ordinal keeps enum declaration order whatever the update order.
     */
    fun set(
        states: List<TeamProviderState>,
        value: TeamProviderState,
    ): List<TeamProviderState> = (states.filterNot { it.provider == value.provider } + value).sortedBy { it.provider.ordinal }

    /**
     * The result holds only the given providers; states for any other provider are dropped.
     */
    fun resetForHumanInput(
        states: List<TeamProviderState>,
        providers: List<Provider>,
    ): List<TeamProviderState> = providers.map { provider ->
        stateFor(states, provider).copy(
            isQuiet = false,
            roundsWithoutHumanInput = 0,
        )
    }

    fun presenceLabel(
        state: TeamProviderState,
        discussionActive: Boolean,
    ): String = when {
        // Check order sets priority: searching beats typing, typing beats quiet, and an inactive
        // discussion gets the fallback label regardless of flags.
        !discussionActive -> "空闲"
        state.isSearching -> "正在联网搜索"
        state.isTyping -> "正在回复"
        state.isQuiet -> "已看过，暂不补充"
        else -> "空闲"
    }

    fun shouldPublish(
        text: String,
        status: ModelReplyStatus,
    ): Boolean {
        // Only completed replies can be suppressed; any other status is published whatever the
        // text.
        if (status != ModelReplyStatus.COMPLETED) return true
        val normalized = text.trim().uppercase()
        // Trimmed and case-insensitive, so " no_update " or blank text is not published.
        return normalized.isNotEmpty() && normalized != "NO_UPDATE"
    }

    fun isDiscussionComplete(
        states: List<TeamProviderState>,
        providers: List<Provider>,
    ): Boolean = providers.isNotEmpty() && providers.all { provider ->
        val state = stateFor(states, provider)
        state.isQuiet &&
            !state.isTyping &&
            !state.isSearching &&
            state.pendingReservationId == null &&
            state.pendingTriggerMessageId == null
    }

    fun canFinishDiscussion(
        conversation: Conversation,
        providers: List<Provider>,
    ): Boolean {
        if (!isDiscussionComplete(conversation.teamProviderStates, providers)) return false
        // Maps each provider to the id of the latest completed, non-CONTROL message by another
        // provider, or null.
        val latestByProvider = providers.associateWith { provider ->
            conversation.teamMessages.lastOrNull { message ->
                message.provider != provider &&
                    message.role != TeamMessageRole.CONTROL &&
                    message.status == ModelReplyStatus.COMPLETED
            }?.id
        }
        // Finishing also requires each provider to have seen the latest completed message from
        // anyone else, the last one that could trigger it; a provider with no such message passes.
        return latestByProvider.all { (provider, latestId) ->
            latestId == null || stateFor(conversation.teamProviderStates, provider).lastSeenMessageId == latestId
        }
    }
}
