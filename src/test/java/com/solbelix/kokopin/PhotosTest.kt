/*
 * Adds photos to a place through its card: the gallery picker, the camera, the return from Street
 * View, and the photo viewer's cover and delete actions. It also checks the auto-rotate setting.
 * answer takes the intent the screen launched for a result, lets the test act on it first, then
 * delivers RESULT_OK. Imports run off the main thread, so each test polls the repository with
 * settle.
 */
package com.solbelix.kokopin

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PhotosTest : ScreenTest() {

    /** Answers the picker or camera the screen opened, and returns the intent it opened. */
    private fun answer(data: Intent? = null, first: (Intent) -> Unit = {}): Intent {
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        // Runs before the result, so, for the camera, the output file already exists when the
        // screen reads it.
        first(asked)
        shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_OK, data)
        return asked
    }

    private fun picked(vararg uris: Uri) = Intent().apply {
        // The first Uri creates the clip and each further one is added as an item, the form a
        // multiple pick returns. uris must not be empty, since first throws.
        clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }

    @Test
    fun galleryAddsEveryPickedPhoto() {
        val id = add("庭園")
        see("庭園")
        tap("写真")
        tap("撮った写真から選ぶ")
        assertEquals(Intent.ACTION_GET_CONTENT, answer(picked(image(), image())).action)
        // Both picked images become photos of the place, each with a stored file.
        settle { place(id).photos.size == 2 }
        place(id).photos.forEach { assertTrue(PhotoStore.file(app, it).exists()) }
    }

    @Test
    fun cameraImportsTheShotAndDeletesTheCapture() {
        val id = add("山頂")
        see("山頂")
        tap("写真")
        tap("カメラで撮る")
        lateinit var capture: File
        val asked = answer { camera ->
            val out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // The camera intent's EXTRA_OUTPUT names a file in cache/capture by its last path
            // segment. The test copies an image there, as a camera would write it.
            capture = File(File(app.cacheDir, "capture"), out.lastPathSegment!!)
            File(image().path!!).copyTo(capture)
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        // Waits both for the import and for the capture file to be deleted afterwards.
        settle { place(id).photos.size == 1 && !capture.exists() }
    }

    @Test
    fun viewerSetsTheCoverUnfixesAndDeletes() {
        val id = add("港")
        // Both photos are imported and attached directly, in that order, so the photo list is
        // [first, second].
        val (first, second) = List(2) { PhotoStore.import(app, image())!!.also { n -> repo.addPhoto(id, n) } }
        see("港")
        // Index 2 is the third node with the photo description; as the counter shows, it opens the
        // viewer on the second photo.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("写真").fetchSemanticsNodes().size == 3 }
        press("写真", 2)
        see("2 / 2")
        tap("この写真で代表にする（表紙にする）")
        settle { place(id).coverFixed }
        // Making the second photo the cover moves it to the front: [first, second] becomes
        // [second, first].
        assertEquals(listOf(second, first), place(id).photos)
        tap("代表地点の固定を解除（表紙から外す）")
        settle { !place(id).coverFixed }
        tap("削除")
        tap("本当に消す？")
        // Deleting from the viewer, after the confirmation, drops the second photo from the list
        // and removes its file.
        settle { place(id).photos == listOf(first) }
        assertFalse(PhotoStore.file(app, second).exists())
    }

    @Test
    fun streetViewGuidesOpensMapsThenPicksTheScreenshotOnReturn() {
        val id = add("並木道", 35.6812, 139.7671)
        see("並木道")
        tap("写真")
        tap("ストリートビューから")
        // Opening the guide without showing it again sets StreetGuide.hidden. The maps intent then
        // carries the panorama view at the place's coordinates, with seven decimals.
        tap("次から出さずに開く")
        assertTrue(StreetGuide.hidden(app))
        assertTrue(nextIntent()!!.dataString!!.contains("map_action=pano&viewpoint=35.6812000,139.7671000"))
        // Going back to resumed, as on returning from the maps app, makes the screen open the
        // gallery picker for the screenshot.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(Intent.ACTION_GET_CONTENT, answer(picked(image())).action)
        settle { place(id).photos.size == 1 }
    }

    @Test
    fun autoRotateIsOnUntilSwitchedOffInTheMenu() {
        // Auto-rotate starts on and the menu item switches it off.
        assertTrue(PhotoPrefs.autoRotate(app))
        menu("写真の自動回転")
        assertFalse(PhotoPrefs.autoRotate(app))
    }
}
