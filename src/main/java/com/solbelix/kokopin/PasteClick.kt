/*
 * Click handler that stores its place's id in pasteFor through setPasteFor.
 */
package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

class PasteClick(
    private val place: Place,
    private val pasteFor: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() { setPasteFor(pasteFor, place.id) }
}
