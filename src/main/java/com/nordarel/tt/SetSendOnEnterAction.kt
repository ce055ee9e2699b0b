package com.nordarel.tt

/**
 * Forwards the send-on-enter toggle value to the view model.
 */
internal class SetSendOnEnterAction(
    private val receiver: com.nordarel.tt.AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        receiver.setSendOnEnter(p1)
    }
}
