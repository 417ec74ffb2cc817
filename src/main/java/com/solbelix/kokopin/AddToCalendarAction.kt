package com.solbelix.kokopin

import android.content.Context

// Adds the place to the calendar.
class AddToCalendarAction(private val ctx: Context, private val place: Place) : () -> Unit { override fun invoke() = PlaceActions.addToCalendar(ctx, place) }
