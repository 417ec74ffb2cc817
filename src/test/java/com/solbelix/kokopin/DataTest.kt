/*
 * Exercises the data layer directly, without the screen. Each test starts from freshApp, so the
 * repository singleton reopens an empty database. The tests then drive PlaceRepository, the CSV
 * export and import helpers, PhotoStore with importPhotos, and LocationFetcher. Assertions read
 * back through place and snapshot, so they check what was stored, not what a call returned. The
 * location test runs the fetch on the main dispatcher and advances Robolectric's main looper by
 * hand, because the fetch waits on the looper for a fix or a timeout.
 */
package com.solbelix.kokopin

import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The stored data: the repository's rules, the CSV backup, photos and the location fallback. */
@RunWith(AndroidJUnit4::class)
class DataTest {

    @Before
    fun fresh() = freshApp()

    /**
     * Each call overwrites the same in.csv in the cache folder and returns a file Uri that the
     * import helpers can open.
     */
    private fun csv(text: String): Uri = Uri.fromFile(File(app.cacheDir, "in.csv").apply { writeText(text) })

    @Test
    fun favouriteAndVisitedHoldTogether() {
        val id = add("a")
        // Marking a place favourite also marks it visited, and clearing visited clears favourite,
        // so the pair never shows a favourite that was not visited.
        repo.setFav(id, true)
        assertTrue(place(id).visited)
        repo.setVisited(id, false)
        assertFalse(place(id).fav)
    }

    @Test
    fun coverMovesFirstAndDeleteHandsBackTheFiles() {
        val id = add("a")
        listOf("1.jpg", "2.jpg", "3.jpg").forEach { repo.addPhoto(id, it) }
        // setCover moves the chosen photo to the front and keeps the order of the rest: [1, 2, 3]
        // with cover 3 becomes [3, 1, 2]. coverFixed records that the cover was chosen explicitly.
        repo.setCover(id, "3.jpg")
        assertEquals(listOf("3.jpg", "1.jpg", "2.jpg"), place(id).photos)
        assertTrue(place(id).coverFixed)
        repo.removePhoto("1.jpg")
        // delete returns the names of the photos still attached, here 3 and 2 once 1 was removed,
        // so their files can be removed too. The set comparison ignores their order.
        assertEquals(setOf("3.jpg", "2.jpg"), repo.delete(id).toSet())
        assertTrue(repo.snapshot().isEmpty())
    }

    @Test
    fun textUpdatesKeepWhatIsNotGiven() {
        val id = add("a")
        repo.updateText(id, " b ", "", "03", "x.example")
        // This call passes only name and memo, so phone and url keep the values from the call
        // before, as the assertion after it checks.
        repo.updateText(id, "c", "m")
        assertEquals(listOf("c", "m", "03", "x.example"), place(id).let { listOf(it.name, it.memo, it.phone, it.url) })
        repo.appendMemo(id, " n ")
        repo.updateText(id, "c", "")
        // The memo was just emptied, so appending gives the text alone, with no separator in front
        // of it.
        repo.appendMemo(id, "only")
        assertEquals("only", place(id).memo)
    }

    @Test
    fun backupKeepsCommasQuotesLinesAndTagsAndCountsBadRows() = runBlocking {
        // The name holds a comma, quotes and a newline, which the CSV quoting must carry through.
        // A fixed savedAt keeps the round trip comparable.
        val id = add("a, \"b\"\nc", savedAt = 1_700_000_000_000)
        repo.setTags(id, listOf("カフェ", "夜景"))
        val file = Uri.fromFile(File(app.cacheDir, "out.csv"))
        assertEquals("1件を書き出しました", exportMessage(app, file))
        val before = place(id)
        repo.delete(id)
        assertEquals("1件を読み込みました", importMessage(app, file))
        // Import assigns new ids, so both sides are compared with id zeroed. Every other field,
        // tags included, must come back unchanged.
        assertEquals(before.copy(id = 0), repo.snapshot().single().copy(id = 0))
        val header = "名前,緯度,経度,保存日時\n"
        // Four lines follow the header, but the message reports one import and two unreadable
        // rows, so one of the rejected lines is passed over without being counted.
        assertEquals("1件を読み込みました。読めない行が2行ありました",
            importMessage(app, csv(header + "x,,139,2024-01-01 00:00:00\n\ny,95,139,2024-01-01 00:00:00\nz,35,139,2024-01-01 00:00:00")))
        // A header without the expected columns is refused as a whole, before any row is read. An
        // empty file gets its own message.
        assertEquals("読み込めませんでした：このアプリで書き出したファイルではないようです", importMessage(app, csv("a,b\n1,2\n")))
        assertEquals("読み込めませんでした：中身が空です", importMessage(app, csv("")))
    }

    @Test
    fun photosAreShrunkToTheLongSideAndUnreadableOnesSkipped() = runBlocking {
        val id = add("a")
        // The 4000x3000 image is stored and the missing file is skipped, so the returned count is
        // 1. The long side is cut to 1600, a scale of 0.4, so 3000 becomes 1200 and the aspect
        // ratio is kept.
        assertEquals(1, importPhotos(listOf(image(4000, 3000), Uri.fromFile(File("/nonexistent.jpg"))), app, repo, id))
        // With inJustDecodeBounds, decodeFile only fills in the stored file's width and height and
        // loads no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(PhotoStore.file(app, place(id).photos.single()).path, bounds)
        assertEquals(1600 to 1200, bounds.outWidth to bounds.outHeight)
        assertNull(PhotoStore.import(app, Uri.fromFile(File("/nonexistent.jpg"))))
    }

    @Test
    fun aCachedFixIsUsedOnlyWhileFresh() {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(app).grantPermissions(*LOCATION)
        // A 90-second-old fix is accepted and a 150-second-old one is not, so the freshness limit
        // lies between them. The wall-clock time and elapsedRealtimeNanos are aged together, so
        // either clock gives the same age.
        for ((ageSeconds, found) in listOf(90L to true, 150L to false)) {
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
                time = System.currentTimeMillis() - ageSeconds * 1000
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000
            })
            val fetched = CoroutineScope(Dispatchers.Main).async { LocationFetcher.fetch(app) }
            // Advancing 21 seconds lets the fetch give up waiting for a new fix in the stale case,
            // so it completes with null instead of hanging.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            settle { fetched.isCompleted }
            // getCompleted throws unless the Deferred has finished, which settle made sure of.
            assertEquals(found, fetched.getCompleted() != null)
        }
    }
}
