package com.solbelix.kokopin

import android.content.Context
import android.location.Geocoder
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 地図アプリから共有された場所の座標を探す。URL の中の座標、短縮リンクならリダイレクト先の長い URL、
 * それもなければ住所を Geocoder に尋ねる。
 */
object ShareResolver {

    /** [expanded] は短縮リンクをたどって得た長い URL（たどっていなければ null）。 */
    data class Located(val lat: Double, val lng: Double, val expanded: String?)

    // The place's own pin (!3d!4d) comes before a query pair, and both before the map's centre (@).
    private val COORDS = listOf(
        Regex("!3d(-?\\d+(?:\\.\\d+)?)!4d(-?\\d+(?:\\.\\d+)?)"),
        Regex("[?&](?:q|query|ll)=(-?\\d+(?:\\.\\d+)?)(?:,|%2C)(-?\\d+(?:\\.\\d+)?)", RegexOption.IGNORE_CASE),
        Regex("@(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)"),
    )
    private const val MAX_HOPS = 5

    suspend fun locate(ctx: Context, shared: SharedText): Located? = withContext(Dispatchers.IO) {
        coords(shared.url)?.let { return@withContext Located(it.first, it.second, null) }
        val expanded = shared.url.takeIf { it.isNotBlank() }?.let { runCatching { expand(it) }.getOrNull() }
        expanded?.let(::coords)?.let { return@withContext Located(it.first, it.second, expanded) }
        if (shared.address.isBlank()) return@withContext null
        runCatching {
            @Suppress("DEPRECATION")
            Geocoder(ctx, Locale.JAPAN).getFromLocationName(shared.address, 1)?.firstOrNull()
        }.getOrNull()?.let { Located(it.latitude, it.longitude, expanded) }
    }

    /** 長い地図 URL の /place/<名前>/ から場所の名前。なければ null。 */
    fun placeName(expanded: String): String? =
        Regex("/place/([^/?#@]+)").find(expanded)?.groupValues?.get(1)
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            ?.trim()?.takeIf { it.isNotEmpty() }

    fun coords(url: String): Pair<Double, Double>? = COORDS.firstNotNullOfOrNull { re ->
        re.find(url)?.let { m ->
            val lat = m.groupValues[1].toDouble()
            val lng = m.groupValues[2].toDouble()
            (lat to lng).takeIf { lat in -90.0..90.0 && lng in -180.0..180.0 }
        }
    }

    /** リダイレクトを数回までたどる。座標の入った URL に着いたらそこで止める。 */
    private fun expand(url: String): String? {
        var u = url
        repeat(MAX_HOPS) {
            val conn = URL(u).openConnection() as HttpURLConnection
            val next = try {
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                if (conn.responseCode / 100 == 3) conn.getHeaderField("Location") else null
            } finally {
                conn.disconnect()
            } ?: return u.takeIf { it != url }
            u = URL(URL(u), next).toString()
            if (coords(u) != null) return u
        }
        return u
    }
}
