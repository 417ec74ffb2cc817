package com.solbelix.kokopin

import android.content.Context

// Shares the place.
class ShareAction(private val ctx: Context, private val place: Place) : () -> Unit { override fun invoke() = SharePlace.share(ctx, place) }
