package com.nordarel.tt

/**
 * Trims user text; blank input normalizes to null.
 */
object InputPolicy {
    /**
     * "  hi " becomes "hi"; whitespace-only input becomes null.
     */
    fun normalize(raw: String): String? = raw.trim().takeIf { it.isNotEmpty() }
}
