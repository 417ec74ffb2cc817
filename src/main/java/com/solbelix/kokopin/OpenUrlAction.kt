package com.solbelix.kokopin

import android.content.Context

// Opens the place's link.
class OpenUrlAction(private val ctx: Context, private val place: Place) : () -> Unit { override fun invoke() = PlaceActions.openUrl(ctx, place.url) }
