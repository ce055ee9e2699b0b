/*
 * Builds an HTTP request from the given parts, runs it synchronously on the calling thread, and
 * returns the body text. A non-success status throws instead, and the call is cancelled if the
 * caller's coroutine job fails.
 */
package com.nordarel.tt

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun LlmClient.sendRequest(
    body: String?,
    url: String,
    method: String,
    headers: Map<String, String>,
): String {
    // A null body gives a request with no body, as GET requires.
    val requestBody = body?.toRequestBody(jsonMediaType)
    val request = Request.Builder()
        .url(url)
        .method(method, requestBody)
        .apply { headers.forEach { (key, value) -> header(key, value) } }
        .build()

    val call = modelClient.newCall(request)
    // Cancel the HTTP call when the surrounding coroutine job completes with an error or is cancelled.
    val cancellation = currentCoroutineContext().job.invokeOnCompletion { cause ->
        if (cause != null) call.cancel()
    }
    return try {
        call.execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Uses the "error" field of a JSON error body. A body that is not JSON falls back
                // to the raw text, so the HTTP failure is still reported.
                val message = runCatching { JSONObject(text).optString("error", text) }
                    .getOrDefault(text)
                throw IllegalStateException("HTTP ${response.code}: ${message.take(300)}")
            }
            text
        }
    } finally {
        // Removes the handler so that a later job failure cannot cancel a call that has already
        // finished.
        cancellation.dispose()
    }
}
