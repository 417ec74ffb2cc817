package com.solbelix.kokopin

import android.content.Context

// Dials the place's phone number.
class DialAction(private val ctx: Context, private val place: Place) : () -> Unit { override fun invoke() = PlaceActions.dial(ctx, place.phone) }
