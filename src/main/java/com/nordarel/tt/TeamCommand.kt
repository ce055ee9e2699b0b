package com.nordarel.tt

internal sealed interface TeamCommand {
    data object StopDiscussion : TeamCommand
    data class Message(val text: String) : TeamCommand
}
