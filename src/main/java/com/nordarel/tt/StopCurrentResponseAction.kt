/*
 * No-argument handler that calls the view model's stopCurrentResponse.
 */
package com.nordarel.tt

internal class StopCurrentResponseAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.stopCurrentResponse()
    }
}
