/*
 * Runs a web search with up to three attempts and turns the reply's results and infoboxes into a
 * context text and a source list through SearchContextPolicy. Failures are retried after growing
 * delays, except errors whose message matches HTTP 401 or 403, which are rethrown at once.
 */
package com.nordarel.tt

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun LlmClient.searchPayload(
    query: String,
    language: String,
    apiKey: String,
): SearchPayload {
    require(query.isNotBlank()) { "搜索词不能为空" }
    val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
    var lastError: Throwable? = null
    repeat(3) { attempt ->
        try {
            val url = "https://search.example/api/search?q=$encodedQuery&language=" +
                java.net.URLEncoder.encode(language, "UTF-8")
            val bearerToken = apiKey.ifBlank { "YOUR_SEARCH_API_KEY" }
            val response = resilientSearchRequest(url, bearerToken)
            val json = JSONObject(response)
            val results = json.optJSONArray("results").toSearchEntries("title")
            val infoboxes = json.optJSONArray("infoboxes").toSearchEntries("infobox")
            val (context, sources) = SearchContextPolicy.format(results, infoboxes)
            return SearchPayload(context, sources)
        } catch (error: Throwable) {
            // Backoff after attempt 0 waits 1100–1400 ms and after attempt 1 waits 2100–2400 ms.
            // Attempt 2 rethrows rather than waiting.
            lastError = error
            // Matches messages in sendRequest's "HTTP 403: ..." format. DOT_MATCHES_ALL lets the
            // match cover multi-line error text.
            val authenticationError = error is IllegalStateException &&
                Regex("HTTP (401|403):.*", RegexOption.DOT_MATCHES_ALL).matches(error.message.orEmpty())
            // Authentication failures and the last attempt are not retried.
            if (authenticationError || attempt == 2) throw error
            // Exponential backoff with a small random jitter.
            delay((1L shl attempt) * 1000L + (100L..400L).random())
        }
    }
    throw lastError ?: IllegalStateException("联网搜索失败")
}
