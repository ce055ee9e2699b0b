/*
 * Forwards the send-on-enter toggle value to the view model setter.
 */
package com.nordarel.tt

internal class SetSendOnEnterAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setSendOnEnter(enabled)
    }
}
