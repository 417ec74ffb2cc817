package com.solbelix.kokopin

import android.content.Context

// Navigates to the place.
class NavigateAction(private val ctx: Context, private val place: Place) : () -> Unit { override fun invoke() = MapsLinks.navigate(ctx, place) }
