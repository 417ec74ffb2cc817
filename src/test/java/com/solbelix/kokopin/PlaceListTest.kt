/*
 * Checks the place list on a tall screen: search, the favourite and tag filters, sorting, the
 * favourite-and-visited rule, the intent each card button sends, and routing or sending several
 * selected places. order compares the cards' vertical positions on screen. sortBy opens the sort
 * menu and clicks the popup item at the SortMode's ordinal, so the menu must list the modes in
 * enum order. Places are added through the repository with fixed save times and coordinates, so
 * order and distances are predictable.
 */
package com.solbelix.kokopin

import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// A tall screen, so that every card is laid out (no text field opens in a dialog here: robolectric#8460).
@Config(qualifiers = "w480dp-h2400dp")
@RunWith(AndroidJUnit4::class)
class PlaceListTest : ScreenTest() {

    /**
     * positionInRoot.y is the node's top edge, so a smaller value is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    private fun order(vararg names: String) {
        compose.waitForIdle()
        // Sorting the names by their on-screen top must give back the order they were passed in.
        assertEquals(names.toList(), names.sortedBy { top(it) })
    }

    private fun sortBy(mode: SortMode) {
        compose.onNodeWithContentDescription("並べ替え").performClick()
        // Picks the clickable nodes inside the popup by position, which depends on the popup
        // listing the modes in declaration order.
        compose.onAllNodes(hasAnyAncestor(isPopup()) and hasClickAction())[mode.ordinal].performClick()
    }

    @Test
    fun browseSearchFilterAndSort() {
        // Save times 1000, 2000 and 3000. The cafe is tagged and visited, and ラーメン山 is made a
        // favourite.
        val cafe = add("カフェ森", 35.70, 139.70, savedAt = 1_000)
        repo.setTags(cafe, listOf("カフェ"))
        repo.setVisited(cafe, true)
        repo.setFav(add("ラーメン山", 35.60, 139.60, savedAt = 2_000), true)
        add("本屋", 35.65, 139.65, savedAt = 3_000)
        fix(35.60, 139.60, 10f)
        // The fix lies on ラーメン山. 本屋 is 0.05° away in latitude and in longitude, about 5.56 km and
        // 4.52 km, which gives √(30.9 + 20.5) ≈ 7.2 km.
        see("7.2km")
        // By default the newest save comes first: 3000, 2000, 1000.
        order("本屋", "ラーメン山", "カフェ森")
        compose.onNode(hasSetTextAction()).performTextReplacement("森")
        // Search narrows the list to names containing 森.
        gone("本屋")
        see("カフェ森")
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        tap("⭐お気に入り 1")
        gone("本屋")
        gone("カフェ森")
        // The chip containing " 3" clears the favourite filter. The tag chip then hides the
        // untagged places and shows them again on a second tap.
        tap(" 3")
        tap("# カフェ")
        gone("ラーメン山")
        tap("# カフェ")
        see("本屋")
        sortBy(SortMode.Old)
        // The Old sort is by ascending save time.
        order("カフェ森", "ラーメン山", "本屋")
        sortBy(SortMode.Near)
        // Near sorts by distance from the fix: ラーメン山 at 0, 本屋 at about 7.2 km, and カフェ森 at about
        // 14.5 km.
        order("ラーメン山", "本屋", "カフェ森")
    }

    @Test
    fun favouriteMarksVisitedAndUnvisitingClearsIt() {
        val id = add("公園")
        see("公園")
        tap("お気に入り")
        settle { place(id).fav }
        assertTrue(place(id).visited)
        tap("行った")
        settle { !place(id).visited }
        assertFalse(place(id).fav)
    }

    @Test
    fun eachButtonSendsItsIntent() {
        val id = add("東京駅", 35.6812, 139.7671)
        // The phone number has a space and a hyphen, and the url has no scheme, so the intents
        // below show how each is normalised.
        repo.updateText(id, "東京駅", "", "03-1234 5678", "example.com/tokyo")
        see("東京駅")
        // Coordinates appear in every intent with seven decimals.
        val coord = "35.6812000,139.7671000"
        fun sent(label: String): Intent = press(label).let { nextIntent()!! }
        assertEquals("https://www.google.com/maps/search/?api=1&query=$coord", sent("地図").dataString)
        sent("ナビ").let {
            assertEquals("google.navigation:q=$coord&mode=d", it.dataString)
            assertEquals("com.google.android.apps.maps", it.`package`)
        }
        assertTrue(sent("ストリートビュー").dataString!!.endsWith("map_action=pano&viewpoint=$coord"))
        sent("共有").let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            val send = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("東京駅\nhttps://kokopin.example"))
        }
        assertEquals("tel:0312345678", sent("電話").dataString)
        assertEquals("https://example.com/tokyo", sent("リンク").dataString)
        sent("カレンダー").let {
            assertEquals(Intent.ACTION_INSERT, it.action)
            assertEquals("東京駅", it.getStringExtra(CalendarContract.Events.TITLE))
        }
    }

    @Test
    fun selectedPlacesRouteAndGoTogetherInTheOrderPicked() {
        add("一番目", 35.1, 139.1, savedAt = 1_000)
        add("二番目", 35.2, 139.2, savedAt = 2_000)
        see("一番目")
        // Newest first puts 一番目 at index 1, so it is picked first and 二番目 second.
        press("選択", 1)
        press("選択", 0)
        see("2か所を選択中")
        tap("経路")
        // The last pick becomes the destination and earlier picks become waypoints, with the comma
        // encoded as %2C.
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=35.2000000,139.2000000&waypoints=35.1000000%2C139.1000000",
            nextIntent()!!.dataString)
        tap("まとめて送る")
        val send = nextIntent()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The text numbers the places in the order they were picked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("2か所をまとめて送ります\n1. 一番目\n2. 二番目\n"))
        tap("解除")
        // Clearing the selection removes the selection banner.
        gone("か所を選択中")
    }
}
