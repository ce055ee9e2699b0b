/*
 * Turns team input into a stop command, when the whole trimmed text matches a stop phrase ignoring
 * case, or a trimmed message, and finds @-mentioned providers.
 */
package com.nordarel.tt

internal object TeamCommandPolicy {
    private val stopPhrases = setOf(
        "停止讨论",
        "结束讨论",
        "停止",
        "stop discussion",
        "end discussion",
        "stop",
    )

    fun parse(input: String): TeamCommand {
        val normalized = input.trim().lowercase()
        return if (normalized in stopPhrases) {
            TeamCommand.StopDiscussion
        } else {
            TeamCommand.Message(input.trim())
        }
    }

    fun mentionedProviders(input: String, providers: List<Provider>): List<Provider> = providers.filter { provider ->
        listOf(provider.label, provider.name).any { name ->
            val pattern = Regex(
                """@${Regex.escape(name)}(?=$|\s|[,.!?，。！？、])""",
                RegexOption.IGNORE_CASE,
            )
            pattern.containsMatchIn(input)
        }
    }
}
