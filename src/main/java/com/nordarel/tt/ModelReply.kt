package com.nordarel.tt

/**
 * One provider's answer; error is set only when the request failed.
 */
data class ModelReply(
    val provider: Provider,
    val text: String,
    val error: String?,
    val latencyMs: Long,
    val status: ModelReplyStatus,
)

enum class ModelReplyStatus { WAITING, STREAMING, COMPLETED, FAILED, CANCELLED }
