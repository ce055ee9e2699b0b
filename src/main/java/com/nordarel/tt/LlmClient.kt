package com.nordarel.tt

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the model providers and the search API. Every blocking call runs on Dispatchers.IO.
 */
class LlmClient {
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // The DoH resolvers are reached by host name through the system resolver; no bootstrap IPs.
    private val bootstrapClient = OkHttpClient()
    internal val modelClient: OkHttpClient = OkHttpClient.Builder()
        .dns(
            ResilientDns(
                Dns.SYSTEM,
                listOf(
                    "Cloudflare" to DnsOverHttps.Builder().client(bootstrapClient).url("https://cloudflare-dns.com/dns-query".toHttpUrl()).build(),
                    "Google" to DnsOverHttps.Builder().client(bootstrapClient).url("https://dns.google/dns-query".toHttpUrl()).build(),
                ),
            )
        )
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Never throws but for cancellation: a failed request comes back as a FAILED reply.
     */
    suspend fun ask(config: ProviderConfig, messages: List<ChatMessage>): ModelReply = withContext(Dispatchers.IO) {
        val started = System.currentTimeMillis()
        try {
            val response = JSONObject(sendRequest(requestBody(config, messages, false).toString(), url(config, false), "POST", headers(config)))
            val text = when (config.provider) {
                Provider.VERTEX_AI -> vertexText(response)
                Provider.BEDROCK -> response.getJSONObject("output").getJSONObject("message").getJSONArray("content").texts()
                else -> JsonTextValuePolicy.text(response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").opt("content"))
            }
            ModelReply(config.provider, text, null, System.currentTimeMillis() - started, ModelReplyStatus.COMPLETED)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            failed(config, error, started)
        }
    }

    /**
     * Streams over SSE where the provider can (Bedrock answers whole); a failed stream calls onRetry
     * and is tried once more.
     */
    suspend fun askStreaming(
        config: ProviderConfig,
        messages: List<ChatMessage>,
        onDelta: suspend (String) -> Unit,
        onRetry: suspend () -> Unit,
    ): ModelReply {
        if (config.provider == Provider.BEDROCK) return ask(config, messages)
        return withContext(Dispatchers.IO) {
            val started = System.currentTimeMillis()
            suspend fun attempt() = streamRequestBody(url(config, true), requestBody(config, messages, true), headers(config), onDelta) { data ->
                val chunk = JSONObject(data)
                if (config.provider == Provider.VERTEX_AI) vertexText(chunk)
                else JsonTextValuePolicy.text(chunk.getJSONArray("choices").getJSONObject(0).optJSONObject("delta")?.opt("content"))
            }
            try {
                val text = try { attempt() } catch (error: CancellationException) { throw error } catch (error: Throwable) {
                    onRetry()
                    attempt()
                }
                ModelReply(config.provider, text, null, System.currentTimeMillis() - started, ModelReplyStatus.COMPLETED)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                failed(config, error, started)
            }
        }
    }

    suspend fun validateCredentials(config: ProviderConfig): String? =
        ProviderConfigurationPolicy.error(config)
            ?: CredentialValidationPolicy.error(ask(config, listOf(ChatMessage("user", "Reply with OK."))))

    internal suspend fun search(query: String, apiKey: String, language: String): SearchPayload =
        withContext(Dispatchers.IO) { searchPayload(query, language, apiKey) }

    internal suspend fun resilientSearchRequest(url: String, bearerToken: String): String =
        sendRequest(null, url, "GET", mapOf("Authorization" to "Bearer $bearerToken", "Accept" to "application/json"))

    internal fun JSONArray?.toSearchEntries(titleKey: String): List<SearchContextEntry> =
        if (this == null) emptyList() else (0 until length()).mapNotNull(::optJSONObject).map {
            SearchContextEntry(
                JsonTextValuePolicy.text(it.opt(titleKey)), JsonTextValuePolicy.text(it.opt("url")),
                JsonTextValuePolicy.text(it.opt("content")), JsonTextValuePolicy.text(it.opt("engine")),
            )
        }

    /**
     * The provider's label for a request URL, else the URL's host.
     */
    internal fun cancellableProviderName(url: String): String {
        val host = url.toHttpUrlOrNull()?.host ?: return url
        return when {
            host == Provider.CHATGPT.defaultEndpoint.toHttpUrl().host -> Provider.CHATGPT.label
            host == VertexAiProviderPolicy.endpoint(model = "", streaming = false).toHttpUrl().host -> Provider.VERTEX_AI.label
            host.startsWith("bedrock-runtime.") && host.endsWith(".amazonaws.com") -> Provider.BEDROCK.label
            else -> host
        }
    }

    private fun url(config: ProviderConfig, streaming: Boolean): String = when (config.provider) {
        Provider.VERTEX_AI -> VertexAiProviderPolicy.endpoint(config.model, streaming)
        Provider.BEDROCK -> "https://bedrock-runtime.${config.region}.amazonaws.com/model/${BedrockModelPolicy.encodedModelId(config.model)}/converse"
        else -> config.endpoint.trim()
    }

    private fun headers(config: ProviderConfig): Map<String, String> =
        if (config.provider == Provider.VERTEX_AI) VertexAiProviderPolicy.headers(config.apiKey)
        else mapOf("Authorization" to "Bearer ${config.apiKey}")

    private fun requestBody(config: ProviderConfig, messages: List<ChatMessage>, streaming: Boolean): JSONObject {
        val system = messages.filter { it.role == "system" }.joinToString("\n\n") { it.content }
        val dialogue = messages.filter { it.role != "system" }
        return when (config.provider) {
            // Gemini calls the assistant "model"; system text goes into systemInstruction.
            Provider.VERTEX_AI -> JSONObject()
                .put("contents", JSONArray(dialogue.map {
                    JSONObject().put("role", if (it.role == "assistant") "model" else "user").put("parts", textParts(it.content))
                }))
                .apply { if (system.isNotBlank()) put("systemInstruction", JSONObject().put("parts", textParts(system))) }
            Provider.BEDROCK -> JSONObject()
                .put("messages", JSONArray(dialogue.map { JSONObject().put("role", it.role).put("content", textParts(it.content)) }))
                .apply { if (system.isNotBlank()) put("system", textParts(system)) }
            else -> JSONObject()
                .put("model", config.model)
                .put("messages", JSONArray(messages.map { JSONObject().put("role", it.role).put("content", it.content) }))
                .put("stream", streaming)
        }
    }

    private fun textParts(text: String) = JSONArray().put(JSONObject().put("text", text))

    private fun JSONArray.texts(): String =
        (0 until length()).mapNotNull(::optJSONObject).joinToString("") { JsonTextValuePolicy.text(it.opt("text")) }

    private fun vertexText(response: JSONObject): String =
        response.getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts").texts()

    private fun failed(config: ProviderConfig, error: Throwable, started: Long) = ModelReply(
        config.provider, "", error.message ?: error::class.java.simpleName,
        System.currentTimeMillis() - started, ModelReplyStatus.FAILED,
    )
}
