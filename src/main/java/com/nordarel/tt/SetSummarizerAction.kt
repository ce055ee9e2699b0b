package com.nordarel.tt

/**
 * Passes the chosen provider to the view model as the summarizer.
 */
internal class SetSummarizerAction(
    private val receiver: com.nordarel.tt.AppViewModel,
) : (com.nordarel.tt.Provider) -> Unit {
    override fun invoke(p1: com.nordarel.tt.Provider) {
        receiver.setSummarizer(p1)
    }
}
