/*
 * Builds the Vertex AI model endpoint and API-key header. The model name is URL-encoded, so "a/b"
 * becomes "a%2Fb", and streaming selects the SSE method.
 */
package com.nordarel.tt

import java.net.URLEncoder
import kotlin.text.Charsets

object VertexAiProviderPolicy {
    fun endpoint(model: String, streaming: Boolean): String {
        val encodedModel = URLEncoder.encode(model, Charsets.UTF_8.name())
        val method = if (streaming) "streamGenerateContent?alt=sse" else "generateContent"
        return "https://aiplatform.googleapis.com/v1/publishers/google/models/$encodedModel:$method"
    }

    fun headers(apiKey: String): Map<String, String> = mapOf("X-Goog-Api-Key" to apiKey)
}
