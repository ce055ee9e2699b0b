/*
 * Models one chat entry in a team conversation. The id defaults to a random UUID, the creation
 * time to the current clock and the status to completed. It derives an author label and a user
 * check from its fields.
 */
package com.nordarel.tt

import java.util.UUID

data class TeamMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: TeamMessageRole,
    val provider: Provider? = null,
    val text: String,
    val createdAt: Long = System.currentTimeMillis(),
    val round: Int,
    val status: ModelReplyStatus = ModelReplyStatus.COMPLETED,
    val controlIntent: TeamControlIntent? = null,
    val mentionedProviders: List<Provider> = emptyList(),
    val searchUsed: Boolean = false,
    val searchSources: List<SearchSource> = emptyList()
) {
    /**
     * Uses the provider's label when a provider is set. Otherwise it falls back to a fixed label
     * for each role, and the when covers all four roles.
     */
    val author: String
        get() = provider?.label ?: when (role) {
            TeamMessageRole.USER -> "用户"
            TeamMessageRole.PROVIDER -> "模型"
            TeamMessageRole.SYSTEM -> "系统"
            TeamMessageRole.CONTROL -> "控制"
        }

    val isUser: Boolean
        get() = role == TeamMessageRole.USER
}
