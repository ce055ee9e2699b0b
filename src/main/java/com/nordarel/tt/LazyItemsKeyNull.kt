/*
 * Function object that ignores its argument and always returns null.
 */
package com.nordarel.tt

object LazyItemsKeyNull : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
