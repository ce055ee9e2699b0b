/*
 * Turns a list index into a key computed from that item.
 */
package com.nordarel.tt

class LazyItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
