/*
 * Writes every saved place to a CSV file and reads such files back into the place store. Export
 * takes a snapshot from PlaceRepository and builds the whole text in memory. The text starts with
 * a BOM, quotes every cell and ends each line with CRLF. Import strips the BOM, parses with
 * parseCsv and finds columns by header name, so column order does not matter. Each valid row goes
 * to importOne, and notifyChanged is called once at the end. Both directions use the same
 * Asia/Tokyo pattern, so saved times come back to the second.
 */
package com.solbelix.kokopin

import android.content.Context
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * バックアップ＝スプレッドシートで開けるCSVの書き出し／読み込み。
 */
object Backup {

    /**
     * added counts rows importOne accepted and skipped counts rows it refused. broken counts rows
     * with unparsable or out-of-range coordinates or time. Blank rows are counted in none of them.
     */
    data class ImportResult(val added: Int, val skipped: Int, val broken: Int)

    private const val BOM = '\uFEFF'
    /**
     * These names are written as the header and also used as lookup keys on import, so renaming
     * one stops older files from mapping that column.
     */
    private val HEADER = listOf("名前", "住所", "メモ", "緯度", "経度", "精度m", "保存日時",
        "行った", "電話", "URL", "お気に入り", "タグ")

    /**
     * Creates a new formatter on each call because a SimpleDateFormat instance keeps mutable
     * parsing state.
     */
    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }

    fun suggestedFileName(): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("Asia/Tokyo") }.format(Date())
        return "行きたい場所_$stamp.csv"
    }

    /** 書き出し。失敗は例外で伝える。 */
    fun export(ctx: Context, uri: Uri): Int {
        val places = PlaceRepository.get(ctx).snapshot()
        val df = dateFormat()
        val sb = StringBuilder(BOM.toString())
        sb.append(HEADER.joinToString(",") { quote(it) }).append("\r\n")
        for (p in places) {
            // Coordinates use seven decimals (35.6812362), a null accuracy becomes an empty cell,
            // booleans become 1 or 0, and tags are joined with 、.
            val row = arrayOf(
                p.name, p.address, p.memo,
                String.format(Locale.US, "%.7f", p.lat),
                String.format(Locale.US, "%.7f", p.lng),
                p.accuracy?.let { String.format(Locale.US, "%.1f", it) } ?: "",
                df.format(Date(p.savedAt)),
                if (p.visited) "1" else "0",
                p.phone, p.url,
                if (p.fav) "1" else "0",
                p.tags.joinToString("、")
            )
            sb.append(row.joinToString(",") { quote(it) }).append("\r\n")
        }
        // The "wt" mode truncates the file, so a shorter export leaves no old bytes behind.
        val out = ctx.contentResolver.openOutputStream(uri, "wt")
            ?: error("ファイルを開けませんでした")
        out.use { it.write(sb.toString().toByteArray(Charsets.UTF_8)) }
        return places.size
    }

    /** 読み込み。壊れた行は数えて読み飛ばす。 */
    fun import_(ctx: Context, uri: Uri): ImportResult {
        val text = ctx.contentResolver.openInputStream(uri)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("ファイルを開けませんでした")
        // The BOM is removed first so the first header cell matches 名前.
        val rows = parseCsv(text.removePrefix(BOM.toString()))
        if (rows.isEmpty()) error("中身が空です")
        val header = rows.first().map { it.trim() }
        // indexOf gives -1 for any column the file lacks.
        val idx = HEADER.associateWith { header.indexOf(it) }
        if (idx["緯度"]!! < 0 || idx["経度"]!! < 0 || idx["保存日時"]!! < 0) {
            error("このアプリで書き出したファイルではないようです")
        }
        // Returns an empty string when the column is missing or the row is shorter than its index.
        fun at(r: List<String>, name: String) = idx[name]!!.takeIf { it in r.indices }?.let { r[it] } ?: ""

        val df = dateFormat()
        val repo = PlaceRepository.get(ctx)
        // 重複判定はPlaceRepository.importOneに任せる
        var added = 0; var skipped = 0; var broken = 0

        for (r in rows.drop(1)) {
            if (r.all { it.isBlank() }) continue
            val lat = at(r, "緯度").trim().toDoubleOrNull()
            val lng = at(r, "経度").trim().toDoubleOrNull()
            // A parse failure is caught here and becomes null, so the row is counted as broken.
            val savedAt = runCatching { df.parse(at(r, "保存日時").trim())?.time }.getOrNull()
            // For example, a latitude of 95.0 or an unreadable date marks the row broken.
            if (lat == null || lng == null || savedAt == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                broken++; continue
            }
            val place = Place(
                0L,
                lat = lat, lng = lng,
                accuracy = at(r, "精度m").trim().toFloatOrNull(),
                savedAt = savedAt,
                name = at(r, "名前"), memo = at(r, "メモ"),
                visited = at(r, "行った").trim() == "1",
                address = at(r, "住所"), phone = at(r, "電話"), url = at(r, "URL"),
                fav = at(r, "お気に入り").trim() == "1",
                tags = at(r, "タグ").split('、', '|', ',').map { TagCodec.clean(it) }.filter { it.isNotEmpty() }
            )
            if (repo.importOne(place)) added++ else skipped++
        }
        repo.notifyChanged()
        return ImportResult(added, skipped, broken)
    }

    /**
     * Doubles inner quotes, so a"b becomes "a""b".
     */
    private fun quote(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    /** RFC4180寄りの最小パーサ（引用符・セル内の改行に対応）。 */
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                inQuotes -> when {
                    // Inside quotes, a doubled quote adds one literal quote and skips the second
                    // character.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                    c == '"' -> inQuotes = false
                    else -> cell.append(c)
                }
                c == '"' -> inQuotes = true
                c == ',' -> { row.add(cell.toString()); cell.clear() }
                // A newline inside quotes goes to the cell instead, so multi-line memos survive.
                c == '\n' -> { row.add(cell.toString()); cell.clear(); rows.add(row); row = mutableListOf() }
                // A carriage return outside quotes is dropped, so CRLF and LF files parse the
                // same.
                c == '\r' -> Unit
                else -> cell.append(c)
            }
            i++
        }
        // Keeps a last row that has no trailing newline, while a trailing newline adds no empty
        // row.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        return rows
    }
}
