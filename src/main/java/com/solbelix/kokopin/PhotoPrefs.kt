/*
 * Stores the auto-rotate choice as a boolean in the private "app" SharedPreferences file.
 */
package com.solbelix.kokopin

import android.content.Context
import android.content.SharedPreferences

/**
 * 写真まわりの設定。今はヨコ撮りの自動回転の有効/無効だけ。
 * 既定は有効。
 */
object PhotoPrefs {
    private const val KEY = "photo_auto_rotate"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Returns true until setAutoRotate has written a value.
     */
    fun autoRotate(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, true)

    fun setAutoRotate(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY, on).apply()
    }
}
