package com.solbelix.kokopin

import android.content.Context

import androidx.compose.runtime.MutableState

// Asks the launcher to pin the home-screen shortcut.
class RequestPinAction(private val ctx: Context, private val askedPin: MutableState<Int>) : () -> Unit { override fun invoke() = requestPin(ctx, askedPin) }
