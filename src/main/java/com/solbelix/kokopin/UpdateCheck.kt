/*
 * Checks a remote version.json for a newer build and lets the user open its download URL in a
 * browser. check fetches the file on the IO dispatcher and hands the body to parse, which yields
 * an Info or null. check then compares the versionCode with BuildConfig.VERSION_CODE and with the
 * stored skip code. skip records a version to hold back on later non-forced checks, and download
 * starts a VIEW intent for Info.url. The last-check time and the skip code share the private "app"
 * preferences.
 */
package com.solbelix.kokopin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * アプリ内アップデート通知。
 *  - 12時間に1回だけ version.json を確認（オフ・失敗時は無言）
 *  - 新しければ返す。「後で」でそのバージョンを次から止める
 *  - 取得はブラウザで URL を開くだけ。
 */
object UpdateCheck {

    data class Info(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val url: String
    )

    private const val PREFS = "app"
    private const val KEY_LAST = "update_last_check"
    private const val KEY_SKIP = "update_skip_code"
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, so after a check at time t, non-forced calls return
     * null until t + 43,200,000.
     */
    private const val INTERVAL_MS = 12 * 60 * 60 * 1000L // 12時間に1回

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 配布元の基準URL。JVM の kokopin.updateBase で差し替えられる（手元のサーバで試すとき） */
    fun base(): String = System.getProperty("kokopin.updateBase", "https://updates.example").trimEnd(*charArrayOf())

    /** version.json 本文 → Info（壊れていたら null）。url が相対パスなら base で補う */
    fun parse(json: String, base: String): Info? {
        return try {
            val o = JSONObject(json)
            val code = o.getInt("versionCode")
            var url = o.optString("url", "/kokopin.apk")
            // 絶対URLは https:// のみ許し、相対 "/xxx.apk" は base へ補う。それ以外は弾く
            if (url.startsWith("https://")) { /* そのまま */ }
            else if (url.startsWith("/") && !url.startsWith("//")) url = base + url
            else return null
            Info(code, o.optString("versionName", ""), o.optString("notes", ""), url)
        } catch (e: Throwable) {
            // Malformed JSON or a missing or non-integer versionCode also ends up here, so callers
            // see the same null as "no update".
            null
        }
    }

    /**
     * 最新版があるなら返す（なければ null）。
     *  - 起動時呼び出し(force=false)は12時間に1回・一時失敗でも間隔内は再試行しない
     *  - 手動チェック(force=true)は都度ネット確認する
     */
    suspend fun check(ctx: Context, force: Boolean): Info? {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // A stored time of 0 means no earlier check, so the difference equals the current time and
        // the first call always proceeds.
        if (!force && now - p.getLong(KEY_LAST, 0L) < INTERVAL_MS) return null

        val info = withContext(Dispatchers.IO) {
            try {
                val conn = URL("${base()}/version.json").openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.useCaches = false
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    // A non-200 reply leaves the IO block with null without reading the body, and
                    // the finally block still disconnects.
                    if (conn.responseCode != 200) return@withContext null
                    val text = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                    parse(text, base())
                } finally {
                    conn.disconnect()
                }
            } catch (e: Throwable) {
                null // 圏外/DNS失敗などは黙って null
            }
        }
        p.edit().putLong(KEY_LAST, now).apply() // 試行を記録（失敗でも間隔内は打ち止め）
        // Only a strictly higher versionCode counts, so an equal code means the app is current.
        if (info == null || info.versionCode <= BuildConfig.VERSION_CODE) return null
        // The skip code defaults to 0, so every newer version shows until skip is called. After
        // skipping 5, version 5 stays hidden but 6 appears.
        if (!force && p.getInt(KEY_SKIP, 0) >= info.versionCode) return null
        return info
    }

    /** このバージョンは次から出さない（手動チェックでは無視される） */
    fun skip(ctx: Context, info: Info) {
        prefs(ctx).edit().putInt(KEY_SKIP, info.versionCode).apply()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Any failure, such as
     * having no app to open the URL, shows a long toast instead of propagating.
     */
    fun download(ctx: Context, info: Info) {
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(info.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            Toast.makeText(ctx, "ブラウザを開けませんでした", Toast.LENGTH_LONG).show()
        }
    }
}
