/*
 * Sends a POST and reads the response as a line stream, keeping only "data:" lines, turning each
 * into a text piece with the caller's decoder, passing each non-empty piece to onDelta and
 * returning all pieces joined. A completion handler on the calling coroutine's job cancels the
 * blocking OkHttp call when the job ends with an error, and the finally block removes that handler
 * once the request is over.
 */
package com.nordarel.tt

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import okhttp3.Call
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 流式 AI 请求：协程被取消时同时取消 HTTP Call，否则只取消协程无法中断底层连接。
 */
internal suspend fun LlmClient.streamRequestBody(
    url: String,
    body: JSONObject,
    headers: Map<String, String>,
    onDelta: suspend (String) -> Unit,
    decodeDelta: (String) -> String
): String {
    val builder = Request.Builder()
        .url(url)
        .post(body.toString().toRequestBody(jsonMediaType))
    headers.forEach { (name, value) -> builder.header(name, value) }
    val call: Call = modelClient.newCall(builder.build())
    // Cancelling the call makes a blocked execute or line read throw, so the thread is released
    // instead of waiting on the socket.
    val cancellation = currentCoroutineContext().job.invokeOnCompletion { error ->
        if (error != null) call.cancel()
    }
    try {
        call.execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string().orEmpty()
                // Only the first 300 characters of the error body go into the message, e.g. "HTTP
                // 429: " plus a long body stays short.
                throw IllegalStateException("HTTP ${response.code}: ${errorBody.take(300)}")
            }
            val visibleText = StringBuilder()
            response.body?.charStream()?.buffered()?.useLines { lines ->
                for (line in lines) {
                    // Stops at the next line after cancellation even if the socket keeps sending
                    // data.
                    currentCoroutineContext().ensureActive()
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trimStart()
                    // 结束标记不含文本，跳过后继续读到流关闭
                    if (data == "[DONE]") continue
                    // A line the decoder cannot parse gives an empty piece and is skipped, so one
                    // bad chunk does not end the stream.
                    val delta = runCatching { decodeDelta(data) }.getOrDefault("")
                    if (delta.isNotEmpty()) {
                        visibleText.append(delta)
                        onDelta(delta)
                    }
                }
            }
            // An empty or whitespace-only result is an error naming the provider for this url.
            return visibleText.toString().ifBlank {
                error("${cancellableProviderName(url)} 未返回文本内容")
            }
        }
    } finally {
        // Without this, the handler would stay on the job after the call has finished.
        cancellation.dispose()
    }
}
