/*
 * Click handler that stores this config's provider in the shared editing state.
 */
package com.nordarel.tt

import androidx.compose.runtime.MutableState

internal class ProviderEditAction(
    private val config: ProviderConfig,
    private val editing: MutableState<Provider?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = config.provider
    }
}
