/*
 * Runs one provider's reply within a turn. It marks the reply running, streams the request through
 * the client while folding each chunk into the turn state on the main dispatcher, then stores the
 * final reply via ModelReplyStatePolicy.complete.
 */
package com.nordarel.tt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProviderReplyRequest(
    private val viewModel: AppViewModel,
    private val conversation: Conversation,
    private val turn: Turn,
    private val config: ProviderConfig,
    private val history: List<ChatMessage>,
    private val userPrompt: String,
    private val providerOrder: List<Provider>,
) {
    suspend operator fun invoke(scope: CoroutineScope): ModelReply {
        viewModel.updateTurn(conversation.id, turn.id) {
            it.copy(replies = ModelReplyStatePolicy.markRunning(it.replies, config.provider))
        }

        // The user prompt is appended after the history as a new list, so the caller's history is
        // not changed.
        val reply = viewModel.client.askStreaming(
            config,
            history + ChatMessage("user", userPrompt),
            { delta ->
                withContext(Dispatchers.Main.immediate) {
                    viewModel.updateTurn(conversation.id, turn.id) {
                        it.copy(replies = it.replies.map { r ->
                            if (r.provider == config.provider) {
                                // Each delta is appended to the text already held for this
                                // provider only, so "He" then "llo" gives "Hello".
                                r.copy(text = r.text + delta, status = ModelReplyStatus.STREAMING)
                            } else r
                        })
                    }
                }
            },
            {
                withContext(Dispatchers.Main.immediate) {
                    viewModel.updateTurn(conversation.id, turn.id) {
                        it.copy(replies = it.replies.map { r ->
                            if (r.provider == config.provider) {
                                // Drops any partial text and returns to WAITING, so later deltas
                                // build from an empty string.
                                r.copy(text = "", status = ModelReplyStatus.WAITING)
                            } else r
                        })
                    }
                }
            },
        )

        // Runs after askStreaming returns, so the final reply replaces the streamed state for this
        // provider.
        viewModel.updateTurn(conversation.id, turn.id) {
            it.copy(replies = ModelReplyStatePolicy.complete(it.replies, reply, providerOrder))
        }

        return reply
    }
}
