/*
 * Parses greeting time text, using defaults for non-numbers and clamping to a valid clock time.
 */
package com.nordarel.tt

object GreetingTimePolicy {
    const val DEFAULT_HOUR = 8
    const val DEFAULT_MINUTE = 0

    fun normalize(hour: Int, minute: Int): Pair<Int, Int> =
        hour.coerceIn(0, 23) to minute.coerceIn(0, 59)

    /**
     * For example, "25" and "x" give (23, 0).
     */
    fun parse(hour: String, minute: String): Pair<Int, Int> = normalize(
        hour.toIntOrNull() ?: DEFAULT_HOUR,
        minute.toIntOrNull() ?: DEFAULT_MINUTE,
    )
}
