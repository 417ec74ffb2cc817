/*
 * Checks the service that stores the current location. It can be started by the main screen's pin
 * button, by the home-screen shortcut activity, or by a direct intent. serve builds the service
 * with Robolectric from the intent that was started, runs one start command, advances the main
 * looper and waits until the service stops itself. A shadow geocoder returns one fixed address
 * line, so the stored address is predictable. Each outcome is read from the repository, the latest
 * toast and, on failure, the alert notification.
 */
package com.solbelix.kokopin

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The platform geocoder of this test: one address line for any point or name. */
@Implements(Geocoder::class)
class OneAddressGeocoder {
    /**
     * Replaces Geocoder.getFromLocation under Robolectric. Whatever max is, it returns one address
     * that carries the queried coordinates.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> = listOf(Address(Locale.JAPAN).also {
        it.setAddressLine(0, "東京都千代田区丸の内1丁目")
        it.latitude = lat
        it.longitude = lng
    })
}

/**
 * The shadow applies to every test in this class, including the service's own geocoder calls.
 */
@Config(shadows = [OneAddressGeocoder::class])
@RunWith(AndroidJUnit4::class)
class LocationSaveServiceTest : ScreenTest() {

    /** Runs the service that [started] asked for, to its stop. */
    private fun serve(started: Intent? = shadowOf(app).nextStartedService, wait: Duration = Duration.ZERO) {
        // Start id 1 is delivered once; get returns the service instance, whose shadow reports
        // when it stops itself.
        val service = Robolectric.buildService(LocationSaveService::class.java, started).create().startCommand(0, 1).get()
        // A zero wait only runs tasks that are already due. Tests that rely on a timeout pass a
        // longer wait.
        shadowOf(Looper.getMainLooper()).idleFor(wait)
        settle { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun pinButtonStoresWhereYouStandWithItsAddress() {
        // The fix is set before the tap, so a location is already there when the service asks. Its
        // accuracy of 12 m is stored with the place.
        fix(35.6812, 139.7671, 12f)
        see("ここをピン")
        tap("ここをピン")
        serve()
        val p = repo.snapshot().single()
        assertEquals(listOf(35.6812, 139.7671, 12.0), listOf(p.lat, p.lng, p.accuracy!!.toDouble()))
        assertEquals("東京都千代田区丸の内1丁目", p.address)
        assertEquals("ピンしました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun homeScreenShortcutPinsAndAWideFixSaysSo() {
        // At ±150 m the toast adds a warning that the pin may be a little off. At 12 m in the
        // previous test it does not, so the limit lies between the two.
        fix(35.6812, 139.7671, 150f)
        // setup drives the shortcut activity to resumed, which starts the service that serve then
        // picks up from nextStartedService.
        val shortcut = Robolectric.buildActivity(SaveShortcutActivity::class.java).setup().get()
        serve()
        assertEquals(1, repo.snapshot().size)
        assertEquals("ピンしました（少しずれているかも：±150m）", ShadowToast.getTextOfLatestToast())
        // Within one more second of looper time the shortcut activity has finished itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shortcut.isFinishing)
    }

    @Test
    fun aSecondPressWhileSavingIsAcknowledgedAndNotRepeated() {
        val controller = Robolectric.buildService(LocationSaveService::class.java, Intent(app, LocationSaveService::class.java))
        controller.create().startCommand(0, 1)
        // A second start, with id 2, arrives while the first is still waiting for a fix. It is
        // answered with a please-wait toast and does not start a second save.
        controller.startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("保存中です。少しお待ちください", ShadowToast.getTextOfLatestToast())
        // The fix arrives only after the second start, so both starts see the save in progress,
        // and exactly one place results.
        fix(35.6812, 139.7671, 12f)
        settle { shadowOf(controller.get()).isStoppedBySelf }
        assertEquals(1, repo.snapshot().size)
    }

    @Test
    fun withoutPermissionSwitchOrFixNothingIsStoredAndTheToastSaysWhy() {
        val intent = Intent(app, LocationSaveService::class.java)
        val lm = app.getSystemService(LocationManager::class.java)
        // Notification permission is granted so that the alert can be posted and read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The setups are not undone, so they pile up. The second case has location off and no fix,
        // and the third has no permission and location off. Each case's message wins over the
        // earlier ones: missing permission is reported before the location switch, and the switch
        // before the missing fix.
        val cases = listOf(
            "現在地が分かりませんでした。空が見える場所でもう一度どうぞ" to { },
            "スマホの位置情報がオフです。クイック設定でオンにしてください" to { shadowOf(lm).setLocationEnabled(false) },
            "位置情報の許可がありません。Kokopin を開いて許可してください" to { shadowOf(app).denyPermissions(*LOCATION) },
        )
        for ((why, setUp) in cases) {
            ShadowToast.reset()
            setUp()
            // Twenty-one seconds lets the wait for a fix time out in the first case.
            serve(intent, wait = Duration.ofSeconds(21))
            assertEquals(why, ShadowToast.getTextOfLatestToast())
            // The same reason is posted as the body text of the notification with id ID_ALERT.
            val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Notifier.ID_ALERT)
            assertEquals(why, alert.extras.getString("android.text"))
        }
        assertTrue(repo.snapshot().isEmpty())
    }
}
