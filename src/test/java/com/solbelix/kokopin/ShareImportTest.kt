/*
 * Drives the share screen end to end: each test sends a plain-text share intent, waits for the
 * activity to finish, then checks what the repository stored or which toast appeared.
 */
package com.solbelix.kokopin

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ShareImportTest {

    /**
     * Every test starts from an empty app so that single() and isEmpty() see only that test's
     * import.
     */
    @Before
    fun fresh() = freshApp()

    private fun share(text: String) {
        val activity = Robolectric.buildActivity(ShareImportActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()
        // The import runs past setup, so the test waits until the activity finishes before reading
        // the repository.
        settle { activity.isFinishing }
    }

    @Test
    fun longMapsLinkStoresNameAddressCoordinatesAndUrl() {
        // Name, address and link arrive on separate lines, so unlike a one-line share, the address
        // is kept.
        val url = "https://www.google.com/maps/place/X/@35.6,139.7,17z/data=!3d35.6812!4d139.7671"
        share("東京駅\n東京都千代田区丸の内1丁目\n$url")
        val p = repo.snapshot().single()
        assertEquals(listOf("東京駅", "東京都千代田区丸の内1丁目", url), listOf(p.name, p.address, p.url))
        assertEquals(35.6812 to 139.7671, p.lat to p.lng)
    }

    @Test
    fun shortLinkIsFollowedAndTheNameReadFromTheLongUrl() {
        // Port 0 picks a free port; the redirect's relative Location must be resolved against the
        // short link, and both name and coordinates come from that long URL.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/s") { ex ->
            ex.responseHeaders.add("Location", "/maps/place/%E6%9D%B1%E4%BA%AC%E9%A7%85/@35.6812,139.7671,17z")
            ex.sendResponseHeaders(302, -1)
            ex.close()
        }
        server.start()
        try {
            share("http://localhost:${server.address.port}/s")
        } finally {
            server.stop(0)
        }
        val p = repo.snapshot().single()
        assertEquals("東京駅", p.name)
        assertEquals(35.6812 to 139.7671, p.lat to p.lng)
    }

    @Test
    fun textWithoutAPlaceStoresNothing() {
        // Text with no link or place stores nothing and shows a toast instead.
        share("今日はいい天気")
        assertTrue(repo.snapshot().isEmpty())
        assertEquals("場所を読み取れませんでした。Google マップの「共有」から送ってください", ShadowToast.getTextOfLatestToast())
    }
}
