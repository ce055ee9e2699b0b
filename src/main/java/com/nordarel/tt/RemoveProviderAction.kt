/*
 * Click handler that asks the view model to remove this config's provider.
 */
package com.nordarel.tt

internal class RemoveProviderAction(
    private val vm: AppViewModel,
    private val config: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        vm.removeProvider(config.provider)
    }
}
