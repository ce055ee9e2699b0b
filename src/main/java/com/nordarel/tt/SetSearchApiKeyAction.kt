package com.nordarel.tt

/**
 * Forwards each entered search API key to the view model unchanged.
 */
internal class SetSearchApiKeyAction(
    private val receiver: com.nordarel.tt.AppViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.setSearchApiKey(p1)
    }
}
