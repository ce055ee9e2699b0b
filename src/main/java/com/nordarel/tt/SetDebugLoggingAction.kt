package com.nordarel.tt

/**
 * Forwards the debug logging toggle value to the view model.
 */
internal class SetDebugLoggingAction(
    private val receiver: com.nordarel.tt.AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setDebugLogging(p1)
    }
}
