/*
 * Builds a share caption from a Place and sends it, with up to ten stored photos, to Instagram or
 * the system share sheet. The result of caption is passed to toInstagram or toOthers, and each of
 * them copies it to the clipboard first. Both look up photo files through PhotoStore, keep only
 * files that exist, and wrap their URIs in a send intent that grants the receiver read access.
 */
package com.solbelix.kokopin

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Instagram / その他SNSへ「写真＋説明文」で投稿するヘルパー。
 * ・Instagramアプリ(または共有シート)に画像・文言を渡す方式。Instagram は `com.instagram.android` で指定する。
 * ・説明文はクリップボードにも入れておくので、投稿画面で貼り付けられる。
 */
object PostHelper {

    const val INSTAGRAM = "com.instagram.android"

    /** 文言に含めるパーツを選ぶオプション */
    data class Options(
        val address: Boolean = true,   // 住所を入れる
        val hashtags: Boolean = true,  // スポット名・タグをハッシュタグ化して入れる
        val appTag: Boolean = true     // #Kokopin を付ける
    )

    // ハッシュタグ化。英数字と _ だけを残し、何も残らなければ null
    fun hashtag(s: String): String? {
        /**
         * isLetterOrDigit accepts any Unicode letter or digit, so Japanese names are kept while
         * spaces and punctuation are dropped, e.g. "Tokyo Tower!" becomes "#TokyoTower".
         */
        val w = s.filter { it.isLetterOrDigit() || it == '_' }
        return if (w.isEmpty()) null else "#$w"
    }

    /** 投稿用の説明文を組み立てる（名前は見出し、メモ・住所・タグを続ける） */
    fun caption(p: Place, o: Options): String {
        val sb = StringBuilder()
        // The heading falls back from name to address to a fixed phrase, so it is never blank.
        val name = p.name.ifBlank { p.address }.ifBlank { "ここ、いいな" }
        sb.append("📍 ").append(name)
        if (p.memo.isNotBlank()) sb.append("\n\n").append(p.memo.trim())
        // Skipped when the address was already used as the heading.
        if (o.address && p.address.isNotBlank() && p.address != name) sb.append("\n\n").append(p.address)

        val tags = mutableListOf<String>()
        if (o.hashtags) {
            if (p.name.isNotBlank()) hashtag(p.name)?.let { tags.add(it) }
            p.tags.mapNotNull { hashtag(it) }.forEach { tags.add(it) }
        }
        if (o.appTag) tags.add("#Kokopin")
        // distinct keeps the first occurrence, so a tag equal to the name's hashtag or to #Kokopin
        // appears only once.
        val uniq = tags.distinct()   // 重複したタグは1つにまとめる
        if (uniq.isNotEmpty()) sb.append("\n\n").append(uniq.joinToString(" "))
        return sb.toString()
    }

    fun copy(ctx: Context, text: String) {
        val cm = ctx.getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText("Kokopin", text))
    }

    private fun imageUris(ctx: Context, p: Place): List<Uri> {
        // Only the first ten photo entries are considered, and missing files are dropped
        // afterwards, so the result may be shorter or empty.
        val files = p.photos.take(10).map { PhotoStore.file(ctx, it) }
        return files.filter { it.exists() }.map { PhotoStore.uriFor(ctx, it) }
    }

    /** 画像(1枚 or 複数)を運ぶIntentを作る */
    private fun imageIntent(images: List<Uri>): Intent {
        // images must be non-empty because first() below would throw; both callers check for this
        // first.
        val intent = if (images.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, images.first())
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images))
        }
        // 受け側へ読み取り権限を渡すため ClipData にURIを積む
        val clip = ClipData.newRawUri("", images.first())
        images.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        return intent.setType("image/jpeg")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).also { it.clipData = clip }
    }

    /** Instagram へ。写真＋文言(文言はクリップボード経由)。アプリが無ければトーストで知らせる */
    fun toInstagram(ctx: Context, p: Place, caption: String) {
        val uris = imageUris(ctx, p)
        if (uris.isEmpty()) {
            Toast.makeText(ctx, "インスタには写真が要ります。先に「＋ 写真」で写真を足してください", Toast.LENGTH_LONG).show()
            return
        }
        // The caption is copied before launch, so it is on the clipboard even if Instagram is
        // absent.
        copy(ctx, caption)   // 文言は常にコピー
        val intent = imageIntent(uris)
            .setPackage(INSTAGRAM)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
            Toast.makeText(ctx, "説明文をコピーしました。インスタの画面で貼り付けてください", Toast.LENGTH_LONG).show()
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "Instagram のアプリが見つかりませんでした（説明文はコピー済み）", Toast.LENGTH_LONG).show()
        }
    }

    /** 写真＋文言を共有シートで任意のアプリへ */
    fun toOthers(ctx: Context, p: Place, caption: String) {
        copy(ctx, caption)   // 貼り付けられるようクリップボードにも入れる
        val uris = imageUris(ctx, p)
        val intent = if (uris.isEmpty()) {
            Intent(Intent.ACTION_SEND).setType("text/plain")
        } else {
            imageIntent(uris)
        }.putExtra(Intent.EXTRA_TEXT, caption)
        ctx.startActivity(
            Intent.createChooser(intent, "投稿するアプリを選ぶ")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
