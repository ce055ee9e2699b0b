/*
 * Starts one providerLoop coroutine per config in the given scope and waits for all of them.
 */
package com.nordarel.tt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TeamLoopsRunner(
    private val configs: List<ProviderConfig>,
    private val viewModel: AppViewModel,
    private val conversationId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            configs.map { config ->
                scope.launch {
                    viewModel.providerLoop(conversationId, config)
                }
            }.joinAll()
        } finally {
            viewModel.teamJobs.remove(conversationId)
        }
    }
}
