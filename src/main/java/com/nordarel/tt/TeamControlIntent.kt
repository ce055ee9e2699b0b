package com.nordarel.tt

/**
 * Control signals for a team discussion; stopping is the only one.
 */
enum class TeamControlIntent {
    STOP_DISCUSSION,
}
