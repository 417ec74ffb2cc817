/*
 * Click handler that stores the whole place, not just its id, in posting.
 */
package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

class PostingClick(
    private val place: Place,
    private val posting: MutableState<Place?>,
) : () -> Unit {
    override fun invoke() { setPosting(posting, place) }
}
