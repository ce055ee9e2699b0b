package com.nordarel.tt

object ModelReplyStatePolicy {
    fun initial(configs: List<ProviderConfig>): List<ModelReply> =
        configs.map { ModelReply(it.provider, "", null, 0, ModelReplyStatus.WAITING) }

    fun markRunning(replies: List<ModelReply>, provider: Provider): List<ModelReply> = replies.map {
        if (it.provider == provider) it.copy(text = "", error = null, status = ModelReplyStatus.STREAMING) else it
    }

    /**
     * Replaces the provider's reply and keeps the list in configured-provider order.
     */
    fun complete(replies: List<ModelReply>, reply: ModelReply, providerOrder: List<Provider>): List<ModelReply> =
        (replies.filter { it.provider != reply.provider } + reply).sortedBy { providerOrder.indexOf(it.provider) }

    /**
     * Replies still waiting or streaming can never finish after a stop or restart.
     */
    fun restore(replies: List<ModelReply>): List<ModelReply> = replies.map {
        if (it.status == ModelReplyStatus.WAITING || it.status == ModelReplyStatus.STREAMING) it.copy(status = ModelReplyStatus.CANCELLED) else it
    }
}
