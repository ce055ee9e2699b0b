/*
 * Holds one model provider's settings; region defaults to "us-west-2" only for BEDROCK, and
 * endpoint defaults to the provider's default endpoint.
 */
package com.nordarel.tt

data class ProviderConfig(
    val provider: Provider,
    val model: String,
    val apiKey: String,
    val region: String = if (provider == Provider.BEDROCK) "us-west-2" else "",
    val endpoint: String = provider.defaultEndpoint,
)
