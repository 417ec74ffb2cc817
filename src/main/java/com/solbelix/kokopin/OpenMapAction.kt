package com.solbelix.kokopin

import android.content.Context

// Opens the place on a map.
class OpenMapAction(private val ctx: Context, private val place: Place) : () -> Unit { override fun invoke() = MapsLinks.openMap(ctx, place) }
