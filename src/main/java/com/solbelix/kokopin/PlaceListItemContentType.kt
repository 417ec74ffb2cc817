/*
 * Maps a list index to its item's content type using the supplied function.
 */
package com.solbelix.kokopin

internal class PlaceListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
