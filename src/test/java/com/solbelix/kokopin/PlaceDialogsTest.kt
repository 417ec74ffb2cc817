/*
 * Covers the dialogs reached from a place card: edit, delete, paste into memo, and post. Each test
 * acts through the UI and then reads the repository with settle, because saves finish off the main
 * thread. withPhoto imports a real image and attaches it, so that delete and post have a file to
 * work on.
 */
package com.solbelix.kokopin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PlaceDialogsTest : ScreenTest() {

    private val clipboard get() = app.getSystemService(ClipboardManager::class.java)

    /**
     * Returns the stored name, which tests use to find the file or to check the Uri that was
     * shared.
     */
    private fun withPhoto(id: Long): String = PhotoStore.import(app, image())!!.also { repo.addPhoto(id, it) }

    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun editStoresAndShowsEveryField() {
        val id = add("旧い名前")
        see("旧い名前")
        press("編集")
        type("名前", "新しい名前")
        type("メモ", "また来る")
        type("電話", "03-1111-2222")
        type("URL", "example.com")
        type("住所", "東京都港区1-1")
        tap("カフェ")
        // The tag text is split on "、", each item is trimmed and empty items are dropped. So "夜景、
        // 友達 、" adds 夜景 and 友達 after the chosen カフェ chip.
        type("ほかのタグ（、で区切る）", "夜景、 友達 、")
        tap("保存")
        // Tags are empty until the save lands, so waiting for them means the other fields have
        // been written too.
        settle { place(id).tags.isNotEmpty() }
        with(place(id)) {
            assertEquals(listOf("新しい名前", "また来る", "03-1111-2222", "example.com", "東京都港区1-1"), listOf(name, memo, phone, url, address))
            assertEquals(listOf("カフェ", "夜景", "友達"), tags)
        }
        see("新しい名前")
        // The card shows each tag with a "# " prefix.
        see("# 夜景")
    }

    @Test
    fun deleteRemovesTheRowAndItsPhotoFiles() {
        val id = add("消す場所")
        val file = PhotoStore.file(app, withPhoto(id))
        see("消す場所")
        press("削除")
        tap("削除する")
        settle { repo.snapshot().isEmpty() }
        // The row and the photo file are awaited separately, since the file can still be there
        // after the row is gone.
        settle { !file.exists() }
        gone("消す場所")
    }

    @Test
    fun pasteAppendsTheClipboardOnANewLine() {
        val id = add("メモの場所")
        repo.appendMemo(id, "a")
        see("メモの場所")
        press("メモに貼り付け")
        // With an empty clipboard the dialog only says that there is nothing to paste.
        see("クリップボードに貼り付けられる文字がありません")
        tap("閉じる")
        clipboard.setPrimaryClip(ClipData.newPlainText("", "b"))
        press("メモに貼り付け")
        tap("メモに追加")
        // The clipboard text is added after the existing memo on a new line: "a" becomes "a\nb".
        settle { place(id).memo == "a\nb" }
    }

    @Test
    fun postAsksForAPhotoThenSendsItToInstagramWithTheCaptionCopied() {
        val id = add("海辺")
        see("海辺")
        press("投稿")
        tap("Instagram")
        assertEquals("インスタには写真が要ります。先に「＋ 写真」で写真を足してください", ShadowToast.getTextOfLatestToast())
        // Without a photo the Instagram post stops at the toast and starts no activity.
        assertFalse(nextIntent() != null)
        val name = withPhoto(id)
        press("投稿")
        tap("Instagram")
        val sent = nextIntent()!!
        assertEquals(PostHelper.INSTAGRAM, sent.`package`)
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The shared stream Uri ends with the stored photo name, and the caption placed on the
        // clipboard is built from the place name.
        assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith(name))
        assertEquals("📍 海辺\n\n#海辺 #Kokopin", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
