/*
 * Passes the chosen summarizer provider to the view model's setSummarizer.
 */
package com.nordarel.tt

internal class SetSummarizerAction(
    private val viewModel: AppViewModel,
) : (Provider) -> Unit {
    override fun invoke(provider: Provider) {
        viewModel.setSummarizer(provider)
    }
}
