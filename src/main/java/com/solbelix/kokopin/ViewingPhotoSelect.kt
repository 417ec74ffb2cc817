/*
 * Photo tap handler that stores the place id and the tapped photo's index in viewing.
 */
package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

class ViewingPhotoSelect(
    private val place: Place,
    private val viewing: MutableState<Pair<Long, Int>?>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        // A name missing from place.photos gives indexOf -1, which coerceAtLeast turns into index
        // 0.
        setViewing(viewing, place.id to place.photos.indexOf(name).coerceAtLeast(0))
    }
}
