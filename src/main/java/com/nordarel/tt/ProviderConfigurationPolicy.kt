/*
 * Checks a ProviderConfig and returns the first problem as a user-facing message, or null when it
 * passes. The checks run in a fixed order, so a blank model is reported even when later fields are
 * also wrong.
 */
package com.nordarel.tt

import java.net.URI

object ProviderConfigurationPolicy {
    fun error(config: ProviderConfig): String? {
        if (config.model.isBlank()) return "模型编号不能为空"
        if (config.apiKey.isBlank()) return "Credential 不能为空"
        if (config.provider.requiresRegion && config.region.isBlank()) {
            return "${config.provider.label} 区域不能为空"
        }
        // Endpoint checks apply only to providers that require an endpoint.
        if (!config.provider.requiresEndpoint) return null
        if (config.endpoint.isBlank()) return "${config.provider.label} Endpoint 不能为空"

        // The endpoint is trimmed only for parsing, not in the config, and a parse exception
        // becomes a format message.
        val uri = runCatching { URI(config.endpoint.trim()) }.getOrNull()
            ?: return "Endpoint 格式不正确"
        if (!uri.scheme.equals("https", true) || uri.host.isNullOrBlank()) {
            return "Endpoint 必须是有效的 HTTPS 地址"
        }
        if (uri.userInfo != null || uri.fragment != null) return "Endpoint 不能包含用户信息或片段"
        return null
    }
}
