/*
 * A search error is shown only when search was enabled and an error actually occurred.
 */
package com.nordarel.tt

object SearchFailurePolicy {
    fun shouldSurface(searchEnabled: Boolean, error: Throwable?): Boolean =
        searchEnabled && error != null
}
