/*
 * Adjudication is needed only beyond one configured model; completed, non-blank replies join as
 * provider-labelled blocks, with a fixed fallback message.
 */
package com.nordarel.tt

internal object StandardSummaryPolicy {
    fun needsAdjudication(configuredModelCount: Int): Boolean = configuredModelCount > 1

    fun completedResponsesText(replies: List<ModelReply>): String = replies
        .filter { it.status == ModelReplyStatus.COMPLETED && it.text.isNotBlank() }
        .joinToString("\n\n") { "${it.provider.label}:\n${it.text}" }
        .ifBlank { "没有模型成功返回回答。" }
}
