/*
 * Builds Google Maps links from a Place's coordinates and opens them with ACTION_VIEW intents.
 * Each public call goes through launch, which tries the Maps app first, then any app that handles
 * the URI, and shows a toast if neither starts. navigate first tries a turn-by-turn scheme, and
 * only against the Maps package. route trims long lists to ROUTE_MAX.
 */
package com.solbelix.kokopin

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.Locale

/**
 * Google マップアプリへ受け渡すディープリンク（HTTPS リンク経由）。
 *
 * 端末にGoogleマップがあれば直接開き、無ければブラウザにフォールバックする。
 */
object MapsLinks {

    /** 経路に含める地点は最大9。超えたら先頭9箇所。 */
    const val ROUTE_MAX = 9

    /**
     * Seven decimals with Locale.US keep a dot as the separator in any device locale, e.g. 35.68
     * and 139.76 become "35.6800000,139.7600000".
     */
    private fun coord(p: Place): String =
        "%.7f,%.7f".format(Locale.US, p.lat, p.lng)

    /** 地図アプリでその地点を表示する。 */
    fun openMap(ctx: Context, p: Place) =
        launch(ctx, Uri.parse("https://www.google.com/maps/search/?api=1&query=${coord(p)}"))

    /** ナビを起動。失敗時は車ルートのhttpsリンクへフォールバック。 */
    fun navigate(ctx: Context, p: Place) {
        // This scheme is tried only with the Maps package set; if that fails, the web driving
        // route goes through launch, which also accepts a browser.
        val nav = Uri.parse("google.navigation:q=${coord(p)}&mode=d")
        val webDrive = Uri.parse(
            "https://www.google.com/maps/dir/?api=1&destination=${coord(p)}&travelmode=driving"
        )
        if (!tryStart(ctx, nav, pkg = true)) launch(ctx, webDrive)
    }

    /** 最大9地点を順に巡る経路。最後の地点が目的地、それ以外は経由地。 */
    fun route(ctx: Context, places: List<Place>) {
        if (places.isEmpty()) return
        if (places.size == 1) return navigate(ctx, places.first())
        val pts = places.take(ROUTE_MAX)
        if (places.size > ROUTE_MAX)
            Toast.makeText(ctx, "経路は最初の${ROUTE_MAX}か所までにしました", Toast.LENGTH_LONG).show()
        val dest = coord(pts.last())
        // For 10 places, the first 9 are kept: the 9th becomes the destination and the 8 before
        // it, joined by "|", become waypoints. Uri.encode escapes the pipes and commas.
        val via = pts.dropLast(1).joinToString("|") { coord(it) }
        launch(
            ctx,
            Uri.parse(
                "https://www.google.com/maps/dir/?api=1&destination=$dest" +
                    "&waypoints=${Uri.encode(via)}"
            )
        )
    }

    /** ストリートビューで開く。 */
    fun streetView(ctx: Context, p: Place) =
        launch(
            ctx,
            Uri.parse(
                "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=${coord(p)}"
            )
        )

    private fun launch(ctx: Context, uri: Uri) {
        if (!tryStart(ctx, uri, pkg = true) && !tryStart(ctx, uri, pkg = false)) {
            Toast.makeText(ctx, "Google マップを開けませんでした", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only ActivityNotFoundException counts as failure. NEW_TASK lets a non-Activity context start
     * the activity.
     */
    private fun tryStart(ctx: Context, uri: Uri, pkg: Boolean): Boolean = try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, uri)
                .apply { if (pkg) setPackage(MAPS_PACKAGE) }
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    } catch (_: ActivityNotFoundException) {
        false
    }

    private const val MAPS_PACKAGE = "com.google.android.apps.maps"
}
