/*
 * Click handler that records the place's id in streetFor, then calls MapsLinks.streetView with the
 * context and place.
 */
package com.solbelix.kokopin

import android.content.Context
import androidx.compose.runtime.MutableState

class StreetViewClick(
    private val place: Place,
    private val ctx: Context,
    private val streetFor: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        setStreetFor(streetFor, place.id)
        MapsLinks.streetView(ctx, place)
    }
}
