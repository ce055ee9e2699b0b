/*
 * Supports @-mention autocompletion: finds the mention being typed after the last @, filters
 * providers by it, and replaces it with a provider's label.
 */
package com.nordarel.tt

internal object TeamMentionSuggestionPolicy {
    fun activeMention(input: String): ActiveTeamMention? {
        val start = input.lastIndexOf('@')
        if (start < 0) return null
        val query = input.substring(start + 1)
        // Whitespace after the last @ means the mention is finished, so "@gpt hi" gets no
        // suggestions.
        if (query.any(Char::isWhitespace)) return null
        return ActiveTeamMention(start, query)
    }

    fun matching(input: String, providers: List<Provider>): List<Provider> {
        val query = activeMention(input)?.query?.lowercase() ?: return emptyList()
        // A bare trailing @ suggests every provider.
        if (query.isEmpty()) return providers
        return providers.filter { provider ->
            provider.label.lowercase().contains(query) || provider.name.lowercase().contains(query)
        }
    }

    fun apply(input: String, provider: Provider): String {
        val mention = activeMention(input) ?: return input
        return input.replaceRange(mention.start, input.length, "@${provider.label} ")
    }
}
