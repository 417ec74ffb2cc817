/*
 * Builds outgoing shares for saved places. share sends one place as label plus link, attaching any
 * photos still on disk. shareMany sends up to MANY_MAX places as a numbered list and one combined
 * link, and hands off to share when given exactly one place. link and manyLink build the link
 * text, and every share goes through the system chooser.
 */
package com.solbelix.kokopin

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

/** 場所を他のアプリへ共有する。 */
object SharePlace {

    private const val LINK_BASE = "https://kokopin.example"

    /** 1か所を名前＋リンク（写真があれば添付）で共有する。 */
    fun share(ctx: Context, p: Place) {
        // The label falls back from the name to the address.
        val label = p.name.ifBlank { p.address }.ifBlank { "" }
        val text = "$label\n${link(p)}"

        // Photos whose files no longer exist are dropped, so a place whose photos are all missing
        // is shared as plain text only.
        val files = p.photos.map { PhotoStore.file(ctx, it) }.filter { it.exists() }
        val uris = files.map { PhotoStore.uriFor(ctx, it) }

        // With no usable URIs the share is text only; otherwise every image goes in EXTRA_STREAM
        // with read permission granted.
        val send = if (uris.isEmpty()) {
            Intent(Intent.ACTION_SEND).setType("text/plain")
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .apply {
                    // 各 URI に読み取り許可が渡るよう ClipData にも載せる。
                    clipData = ClipData.newRawUri("", uris.first()).apply {
                        // The first URI seeds the ClipData and the rest are added as further
                        // items; uris is non-empty in this branch, so first() cannot throw.
                        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
                    }
                }
        }
        send.putExtra(Intent.EXTRA_SUBJECT, label)
            .putExtra(Intent.EXTRA_TEXT, text)

        // FLAG_ACTIVITY_NEW_TASK lets ctx be a context that is not an Activity.
        ctx.startActivity(Intent.createChooser(send, "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // 一度に送れる件数の上限。
    const val MANY_MAX = 30

    /** 1か所分の共有リンク。 */
    fun link(p: Place): String {
        val label = p.name.ifBlank { p.address }
        val query = StringBuilder("lat=")
        query.append("".format(Locale.US, p.lat))
        query.append("&lng=").append("".format(Locale.US, p.lng))
        // A label is added only when non-blank, cut to 60 characters and URI-encoded so that
        // characters in a name cannot break the query.
        if (label.isNotBlank()) {
            query.append("").append(Uri.encode(label.take(60)))
        }
        return "${LINK_BASE.trimEnd(*charArrayOf())}$query"
    }

    /** 複数か所（最大 MANY_MAX 件）をまとめた共有リンク。 */
    fun manyLink(places: List<Place>): String {
        // Places past MANY_MAX are dropped and each label is cut to 40 characters before encoding;
        // a 35-place list yields 30 entries joined by "|".
        val joined = places.take(MANY_MAX).joinToString("|") { p ->
            val label = p.name.ifBlank { p.address }.take(40)
            "".format(Locale.US, p.lat, p.lng) + Uri.encode(label)
        }
        return "${LINK_BASE.trimEnd(*charArrayOf())}$joined"
    }

    /** 複数選択した場所を一覧＋リンクでまとめて送る。 */
    fun shareMany(ctx: Context, places: List<Place>) {
        // An empty list sends nothing.
        if (places.isEmpty()) return
        if (places.size == 1) {
            share(ctx, places.first())
            return
        }
        val list = places.take(MANY_MAX)
        val body = StringBuilder()
        body.append("${list.size}か所をまとめて送ります\n")
        // 本文に名前を並べるのは先頭 8 件まで
        list.take(8).forEachIndexed { i, place ->
            val label = place.name.ifBlank { place.address }.ifBlank { "名前のない場所" }
            // i + 1 gives 1-based numbering in the list.
            body.append("${i + 1}. ").append(label).append('\n')
        }
        // With 12 places, 8 are named and the remaining count, 4, is appended.
        if (list.size > 8) {
            body.append("${list.size - 8}")
        }
        // The combined link goes after the list.
        val text = body.append(manyLink(list)).toString()
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "${list.size}")
            .putExtra(Intent.EXTRA_TEXT, text)
        ctx.startActivity(Intent.createChooser(send, "まとめて送る").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
