/*
 * Remembers in the private "app" preferences whether the street guide was dismissed. hide sets the
 * flag, and hidden reads it, defaulting to false.
 */
package com.solbelix.kokopin

import android.content.Context

/**
 * ストリートガイドを「もう表示しない」状態を記憶する。
 */
object StreetGuide {
    private const val KEY = "street_guide_hidden"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun hidden(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)

    fun hide(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY, true).apply()
    }
}
