/*
 * Checks the list, tag, caption, link, route, update-file and shared-text rules by feeding small
 * hand-built places or strings into one helper at a time and comparing exact outputs. The link and
 * route tests call helpers that act on the app, then read back the latest toast or the next
 * started intent rather than a return value.
 */
package com.solbelix.kokopin

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The rules the jobs rest on: filtering and sorting, tags, captions, links and the update file. */
@RunWith(AndroidJUnit4::class)
class RulesTest {

    /**
     * Longitude is fixed at 139.0, so only lat changes distances in the sort tests; every other
     * field defaults to empty, false or zero.
     */
    private fun p(id: Long, name: String, savedAt: Long = 0, lat: Double = 35.0, memo: String = "", phone: String = "",
                  tags: List<String> = emptyList(), visited: Boolean = false, fav: Boolean = false, address: String = "") =
        Place(id, lat, 139.0, null, savedAt, name, memo, visited, address, phone, tags = tags, fav = fav)

    @Test
    fun queryNeedsEveryWordInSomeFieldAndCombinesStatusAndTag() {
        val list = listOf(
            p(1, "Cafe 森", memo = "テラス席", tags = listOf("カフェ"), visited = true),
            p(2, "本屋", phone = "03-1111", tags = listOf("カフェ")),
            p(3, "喫茶", memo = "cafe ランチ", fav = true, visited = true))
        fun ids(q: ListQuery) = applyQuery(list, q, null).map { it.place.id }
        // Matching is case-insensitive and ignores outer spaces: id 1 matches in its name and id 3
        // in its memo. With equal savedAt the default order puts the higher id first.
        assertEquals(listOf(3L, 1L), ids(ListQuery(text = "  CAFE ")))
        // Words may match in different fields: id 1 has "cafe" in its name and "テラス" in its memo,
        // while id 3 lacks the second word.
        assertEquals(listOf(1L), ids(ListQuery(text = "cafe テラス")))
        // Phone and tags are searched too; id 1 has the tag but no phone number, so only id 2
        // holds both words.
        assertEquals(listOf(2L), ids(ListQuery(text = "03-1111 カフェ")))
        assertEquals(listOf(2L), ids(ListQuery(status = StatusFilter.Todo, tag = "カフェ")))
        assertEquals(listOf(3L), ids(ListQuery(status = StatusFilter.Fav)))
    }

    @Test
    fun sortingTiesByIdAndNearNeedsAPosition() {
        val list = listOf(p(1, "a", savedAt = 5, lat = 35.2), p(2, "b", savedAt = 5, lat = 35.0), p(3, "c", savedAt = 1, lat = 35.1))
        fun ids(sort: SortMode, here: Pair<Double, Double>?) = applyQuery(list, ListQuery(sort = sort), here).map { it.place.id }
        // New sorts savedAt descending with ties by id descending (2 before 1); Old sorts
        // ascending with ties by id ascending.
        assertEquals(listOf(2L, 1L, 3L), ids(SortMode.New, null))
        assertEquals(listOf(3L, 1L, 2L), ids(SortMode.Old, null))
        // Near with no position keeps ascending id order; with one it sorts by distance: lat 35.0,
        // 35.1, 35.2 gives 2, 3, 1.
        assertEquals(listOf(1L, 2L, 3L), ids(SortMode.Near, null))
        assertEquals(listOf(2L, 3L, 1L), ids(SortMode.Near, 35.0 to 139.0))
        assertNull(applyQuery(list, ListQuery(), null).first().meters)
    }

    @Test
    fun distancesRoundDownToTensOfMetresThenKilometres() {
        // Below 1000 m the value is floored to tens (389 to 380, 999.9 to 990); from 1000 m it
        // shows kilometres with one decimal.
        assertEquals(listOf("0m", "380m", "990m", "1.0km", "1.2km"), listOf(9f, 389f, 999.9f, 1000f, 1234f).map(::formatDistance))
    }

    @Test
    fun tagsInUseListUsedPresetsFirstThenTheRestSorted() {
        val list = listOf(p(1, "a", tags = listOf("夜景", "景色")), p(2, "b", tags = listOf("ごはん", "b", "夜景")))
        // The two tags listed first are, by the test's name, presets, and they keep preset order;
        // the others follow sorted by string order, which puts "b" before "夜景".
        assertEquals(listOf("ごはん", "景色", "b", "夜景"), tagsInUse(list))
    }

    @Test
    fun tagsAreCleanedDedupedAndJoined() {
        // Each tag is trimmed with its newline turned into a space, loses the "|" separator, and
        // is cut to 20 characters; blank tags and repeats are dropped.
        assertEquals("a b|cd|" + "x".repeat(20), TagCodec.encode(listOf(" a\nb ", "c|d", "", "a b", "x".repeat(25))))
        assertEquals(listOf("a", "b"), TagCodec.decode("a| |b|"))
    }

    @Test
    fun captionHeadsWithTheNameAndTagsTheRest() {
        val place = p(1, "Cafe Mori!", memo = " 静か ", address = "港区", tags = listOf("カフェ", "Cafe Mori", "Kokopin", "!!"))
        // The name heads the caption and becomes the first hashtag with spaces and "!" stripped;
        // the "Cafe Mori" tag is dropped as its repeat, "!!" leaves nothing, and "Kokopin" appears
        // once. The memo is trimmed.
        assertEquals("📍 Cafe Mori!\n\n静か\n\n港区\n\n#CafeMori #カフェ #Kokopin", PostHelper.caption(place, PostHelper.Options()))
        // With no name the address moves into the heading and is not repeated below it.
        assertEquals("📍 港区", PostHelper.caption(p(2, "", address = "港区"), PostHelper.Options(hashtags = false, appTag = false)))
        // With neither name nor address a fixed heading is used, and no hashtags appear, since
        // there are no tags.
        assertEquals("📍 ここ、いいな", PostHelper.caption(p(3, ""), PostHelper.Options(appTag = false)))
    }

    @Test
    fun linksAcceptOnlyWebAddressesAndDialsNeedDigits() {
        // A link with no scheme is trimmed and given https; an http link is kept; other schemes
        // and inner spaces give null.
        assertEquals("https://example.com/a", PlaceActions.normalizeUrl(" example.com/a "))
        assertEquals("http://example.com", PlaceActions.normalizeUrl("http://example.com"))
        assertNull(PlaceActions.normalizeUrl("ftp://example.com"))
        assertNull(PlaceActions.normalizeUrl("example .com"))
        PlaceActions.openUrl(app, "a b")
        assertEquals("URL の形が正しくないようです", ShadowToast.getTextOfLatestToast())
        // Text with no digits starts no dial intent.
        PlaceActions.dial(app, "なし")
        assertNull(nextIntent())
    }

    @Test
    fun routeKeepsTheFirstNinePlacesAndOneGoesStraightToNavigation() {
        // From twelve places the first nine are used: index 8 (lat 35.08) becomes the destination,
        // written with seven decimals, and eight waypoints come before it.
        MapsLinks.route(app, List(12) { p(it.toLong(), "$it", lat = 35.0 + it / 100.0) })
        val uri = nextIntent()!!.data!!
        assertEquals("35.0800000,139.0000000", uri.getQueryParameter("destination"))
        assertEquals(8, uri.getQueryParameter("waypoints")!!.split("|").size)
        assertEquals("経路は最初の9か所までにしました", ShadowToast.getTextOfLatestToast())
        MapsLinks.route(app, listOf(p(1, "a")))
        assertTrue(nextIntent()!!.dataString!!.startsWith("google.navigation:"))
    }

    @Test
    fun updateFileAcceptsHttpsOrRelativeLinksOnly() {
        val base = "https://u.example"
        // A missing url falls back to kokopin.apk under the base; an http or protocol-relative
        // url, or a missing versionCode, gives null.
        assertEquals("https://u.example/kokopin.apk", UpdateCheck.parse("""{"versionCode":30}""", base)!!.url)
        assertEquals("https://x.example/a.apk", UpdateCheck.parse("""{"versionCode":30,"url":"https://x.example/a.apk"}""", base)!!.url)
        assertNull(UpdateCheck.parse("""{"versionCode":30,"url":"http://x.example/a.apk"}""", base))
        assertNull(UpdateCheck.parse("""{"versionCode":30,"url":"//x.example/a.apk"}""", base))
        assertNull(UpdateCheck.parse("""{"versionName":"3.6"}""", base))
    }

    @Test
    fun sharedTextAndLinksGiveNameAddressAndCoordinates() {
        // The subject becomes the name and the link is pulled out of the text; text on the same
        // line as the link gives no address.
        val one = SharedText.parse("件名", "渋谷区神南1-1 https://maps.example/x")
        assertEquals(SharedText("件名", "", "https://maps.example/x"), one)
        // The !3d and !4d pair wins over the @ viewport; an encoded comma in query is read; a
        // latitude of 95 is rejected.
        assertEquals(35.6812 to 139.7671, ShareResolver.coords("https://m.example/@35.1,139.1,17z/data=!3d35.6812!4d139.7671"))
        assertEquals(-33.5 to 151.25, ShareResolver.coords("https://m.example/?api=1&query=-33.5%2C151.25"))
        assertNull(ShareResolver.coords("https://m.example/?q=95.0,139.0"))
        // The name comes from the segment after /maps/place/, with "+" and percent escapes
        // decoded; without that segment there is none.
        assertEquals("Cafe 森", ShareResolver.placeName("https://m.example/maps/place/Cafe+%E6%A3%AE/@35,139"))
        assertNull(ShareResolver.placeName("https://m.example/maps/@35,139"))
    }
}
