/*
 * Forwards a debug logging toggle value to the view model's setter.
 */
package com.nordarel.tt

internal class SetDebugLoggingAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDebugLogging(enabled)
    }
}
