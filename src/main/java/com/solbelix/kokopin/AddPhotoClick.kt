/*
 * Click handler that records the clicked place's id in the shared addPhotoFor state through
 * setAddPhotoFor.
 */
package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

class AddPhotoClick(
    private val place: Place,
    private val addPhotoFor: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() { setAddPhotoFor(addPhotoFor, place.id) }
}
