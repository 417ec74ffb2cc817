/*
 * Turns a list index into the key computed for the item at that index.
 */
package com.solbelix.kokopin

internal class PlaceListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
