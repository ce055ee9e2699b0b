/*
 * Passes an entered search API key string to the view model.
 */
package com.nordarel.tt

internal class SetSearchApiKeyAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(key: String) {
        viewModel.setSearchApiKey(key)
    }
}
