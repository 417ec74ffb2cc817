/*
 * Drives MainActivity's overflow menu: CSV export and import through the document picker, the
 * update check against a local HTTP server, and the home-screen shortcut request. pick answers the
 * picker intent that the menu started, handing back the file Uri as a successful result, so the
 * activity's result callback runs as it would after a real choice. The file work runs off the main
 * thread, so completion is detected by polling the latest toast through settle.
 */
package com.solbelix.kokopin

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MenuTest : ScreenTest() {

    /**
     * Polls until the latest toast shows exactly this text, and fails with "never settled" after
     * 500 rounds.
     */
    private fun toast(text: String) = settle { ShadowToast.getTextOfLatestToast() == text }

    /** Picks [uri] in the document picker the menu opened; returns the picker's action. */
    private fun pick(item: String, uri: Uri): String {
        menu(item)
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // receiveResult delivers RESULT_OK with the Uri to the launcher that started this request.
        shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        return asked.action!!
    }

    @Test
    fun exportThenImportIntoAnEmptiedApp() {
        // Three places saved one second apart with fixed times, so the exported and re-imported
        // values compare exactly.
        listOf("一", "二", "三").forEachIndexed { i, n -> add(n, 35.0 + i, 139.0, savedAt = 1_700_000_000_000 + i * 1000L) }
        val before = repo.snapshot()
        val file = Uri.fromFile(File(app.cacheDir, "backup.csv"))
        // Waiting for the last-added name ensures the list is on screen before the menu is opened.
        see("三")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick("書き出す（CSV）", file))
        toast("3件を書き出しました")
        before.forEach { repo.delete(it.id) }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick("読み込む（CSV）", file))
        toast("3件を読み込みました")
        // Import assigns new ids, so ids are zeroed before comparing. The list must match in
        // content and order.
        assertEquals(before.map { it.copy(id = 0) }, repo.snapshot().map { it.copy(id = 0) })
        pick("読み込む（CSV）", file)
        // Importing the same file again adds nothing: all three rows match existing places and are
        // skipped, and the toast reports them.
        toast("0件を読み込みました（すでにある3件は飛ばしました）")
    }

    @Test
    fun updateCheckAgainstAServerOnThisMachine() {
        // The handler reads code on every request, so changing it later changes what the server
        // advertises.
        var code = 29
        // Port 0 asks the system for a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/version.json") { ex ->
            val body = """{"versionCode":$code,"versionName":"3.6","notes":"新しい地図"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val saved = System.getProperty("kokopin.updateBase")
        // The app takes the update base URL from this system property. The earlier value is
        // restored in finally, even if an assertion fails.
        System.setProperty("kokopin.updateBase", "http://localhost:${server.address.port}")
        try {
            menu("アップデートを確認")
            see("新しい版 3.6 があります")
            tap("あとで")
            // Choosing later records the offered versionCode, 29, as update_skip_code in the "app"
            // preferences.
            assertEquals(29, app.getSharedPreferences("app", 0).getInt("update_skip_code", 0))
            code = 28
            menu("アップデートを確認")
            // With versionCode 28 on offer, the app reports that its own version is the newest.
            toast("いまの版（3.5）が最新です")
        } finally {
            System.setProperty("kokopin.updateBase", saved)
            server.stop(0)
        }
    }

    @Test
    fun homeScreenShortcutIsRequestedOnce() {
        menu("ホーム画面に追加")
        // single also asserts that exactly one shortcut was requested.
        val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals(listOf("pin_here", "ここピン", "今いる場所をピン"), listOf(pinned.id, pinned.shortLabel, pinned.longLabel).map { it.toString() })
        press("メニュー")
        // Once the request is made, the menu no longer offers it.
        gone("ホーム画面に追加")
    }
}
