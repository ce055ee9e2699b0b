/*
 * Forwards a search toggle value to the view model's setSearch.
 */
package com.nordarel.tt

internal class SetSearchAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSearch(enabled)
    }
}
