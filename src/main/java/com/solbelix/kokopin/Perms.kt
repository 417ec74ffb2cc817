/*
 * Reports whether the app holds fine or coarse location permission and whether the device location
 * switch is on, without requesting anything.
 */
package com.solbelix.kokopin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/** 権限・位置スイッチの現在状態（UI表示と事前チェック用）。 */
object Perms {
    fun hasFine(ctx: Context) = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    fun hasCoarse(ctx: Context) = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    fun hasLocation(ctx: Context) = hasFine(ctx) || hasCoarse(ctx)

    /**
     * Returns false when LocationManager is unavailable, since null never equals true.
     */
    fun locationSwitchOn(ctx: Context): Boolean =
        ctx.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
}
