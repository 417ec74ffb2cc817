package com.solbelix.kokopin

import android.content.Context
import android.location.Geocoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 座標 → 住所（端末の Geocoder）。見つからない・失敗したときは null。 */
object AddressLookup {
    suspend fun lookup(ctx: Context, lat: Double, lng: Double): String? = withContext(Dispatchers.IO) {
        runCatching {
            @Suppress("DEPRECATION")
            Geocoder(ctx, Locale.JAPAN).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
