package com.solbelix.kokopin

import android.Manifest
import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()
val repo: PlaceRepository get() = PlaceRepository.get(app)
val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Each test gets its own app data folder, so the repository singleton must open the new database
 * and FileProvider forget the folders it cached.
 */
fun freshApp() {
    fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    val instance = field(PlaceRepository::class.java, "instance")
    (instance.get(null) as PlaceRepository?)?.let { (field(PlaceRepository::class.java, "helper").get(it) as SQLiteOpenHelper).close() }
    instance.set(null, null)
    (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
}

/** Runs the main looper, letting background threads finish, until [done] holds. */
fun settle(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("never settled")
}

fun add(name: String, lat: Double = 35.0, lng: Double = 139.0, savedAt: Long = System.currentTimeMillis()): Long =
    repo.insert(lat, lng, 10f, savedAt).also { repo.updateText(it, name, "") }

fun place(id: Long) = repo.snapshot().single { it.id == id }

/** A real image file, width x height. */
fun image(width: Int = 40, height: Int = 30): Uri {
    val f = File.createTempFile("img", ".png", app.cacheDir)
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f)
    return Uri.fromFile(f)
}

fun fix(lat: Double, lng: Double, accuracy: Float) {
    val lm = app.getSystemService(LocationManager::class.java)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = lat; it.longitude = lng; it.accuracy = accuracy
        it.time = System.currentTimeMillis(); it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

fun nextIntent(): Intent? = shadowOf(app).nextStartedActivity

/** MainActivity over a fresh database, with location allowed unless [allowed] is false. */
abstract class ScreenTest(private val allowed: Boolean = true) {
    // Effects resume on the main thread, as on a device (the test's own dispatcher would resume them on IO threads).
    @OptIn(ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            freshApp()
            if (allowed) shadowOf(app).grantPermissions(*LOCATION)
        }
    }).around(compose)

    fun see(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    // Clicks go through the semantics action: on the small default screen a control may lie
    // under the pin button or below a dialog's fold.
    fun tap(text: String, index: Int = 0) = click(compose.onAllNodesWithText(text)[index])
    fun press(label: String, index: Int = 0) = click(compose.onAllNodesWithContentDescription(label)[index])
    private fun click(node: SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
    fun menu(item: String) {
        press("メニュー")
        tap(item)
    }
}
