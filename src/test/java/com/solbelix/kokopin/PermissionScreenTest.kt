/*
 * Runs MainActivity with no permissions granted and checks the start screen's handling of the
 * permission answers. answer stands in for the system dialog. It reads the last request from the
 * activity shadow, records a grant in the app shadow when asked, and sends the result back through
 * the activity's result path under the permission-request key, so the screen's permission callback
 * runs. The tests vary the grants and the rationale flag to reach the first-denial,
 * permanent-denial and approximate-only screens.
 */
package com.solbelix.kokopin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PermissionScreenTest : ScreenTest(allowed = false) {

    /** Answers the last permission request as the system does; [granted] says whether location was allowed. */
    private fun answer(granted: Boolean): List<String> {
        // Holds the request code and the permission names of the most recent requestPermissions
        // call.
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The grant is recorded in the app shadow too, so later permission checks see it, not just
        // the callback.
        if (granted) shadowOf(app).grantPermissions(*LOCATION)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // "@android:requestPermissions:" is the prefix under which Activity routes permission
        // results. Every requested permission gets the same result.
        shadowOf(compose.activity).internalCallDispatchActivityResult(
            "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result }))
        compose.waitForIdle()
        return request.requestedPermissions.toList()
    }

    @Test
    fun startAsksForLocationAndNotificationsThenShowsTheList() {
        see("ここ、いいな。を残そう")
        tap("はじめる")
        // A single request asks for fine and coarse location and then notifications, in that
        // order.
        assertEquals(LOCATION.toList() + Manifest.permission.POST_NOTIFICATIONS, answer(granted = true))
        see("ここをピン")
    }

    @Test
    fun approximateLocationAloneOpensTheListWithTheWayToSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Going back through STARTED to RESUMED makes the activity run its resume handling again
        // with only coarse location granted.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        see("正確な位置情報がオフです")
        tap("設定を開く")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextIntent()!!.action)
    }

    @Test
    fun deniedForGoodOffersSettingsAndRecheck() {
        val pm = shadowOf(app.packageManager)
        // A first denial: the system would still ask, and the screen still offers to start.
        tap("はじめる")
        // With the rationale flag set after a denial, the system would still ask again, so the
        // start button stays.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        answer(granted = false)
        see("はじめる")
        // The second denial is for good.
        tap("はじめる")
        // A denial with the rationale flag cleared is treated as final, so the screen switches to
        // recheck and settings.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        answer(granted = false)
        see("再チェック")
        tap("設定を開く")
        val intent = nextIntent()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings page opened is this app's own details page.
        assertEquals("package:com.solbelix.kokopin", intent.dataString)
    }
}
