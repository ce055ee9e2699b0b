package com.nordarel.tt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TeamLoopsRunner(
    private val configs: List<ProviderConfig>,
    private val model: AppViewModel,
    private val conversationId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            configs.map { config ->
                scope.launch {
                    model.providerLoop(conversationId, config)
                }
            }.joinAll()
        } finally {
            // The entry is removed even when a loop fails or is cancelled, so a stale job never
            // stays registered.
            model.teamJobs.remove(conversationId)
        }
    }
}
