package com.nordarel.tt

/**
 * Forwards the search toggle value straight to the view model.
 */
internal class SetSearchAction(
    private val receiver: com.nordarel.tt.AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setSearch(p1)
    }
}
