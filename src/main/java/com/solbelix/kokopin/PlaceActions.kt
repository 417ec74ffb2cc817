/*
 * Hands a saved place to other apps as an intent: a prefilled calendar event, a dial screen for
 * its phone number, or a view of its URL. Every public action ends in start, which adds a new-task
 * flag and shows a toast when no app can handle the intent. openUrl first passes input through
 * normalizeUrl, which turns away anything that is not http or https.
 */
package com.solbelix.kokopin

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.widget.Toast
import java.util.Locale

/**
 * 地点(ピン)から外部アプリを開く操作:
 *  - カレンダー登録
 *  - 電話の発信画面
 *  - URL を開く
 */
object PlaceActions {

  /** カレンダーの予定作成画面を開く(名前・場所・メモは入力済み状態)。 */
  fun addToCalendar(ctx: Context, p: Place) {
    // Falls back from name to address to a fixed label, so the event title is never blank.
    val title = p.name.ifBlank { p.address }.ifBlank { "行きたい場所" }
    // Locale.US keeps the decimal separator a dot, e.g. 35.681236,139.767125, so the map query
    // stays valid in any device locale.
    val geo = "%.6f,%.6f".format(Locale.US, p.lat, p.lng)
    val location = p.address.ifBlank { geo }
    val desc = buildString {
      // The second appendLine leaves a blank line between the memo and the contact lines.
      if (p.memo.isNotBlank()) appendLine(p.memo.trim()).appendLine()
      if (p.phone.isNotBlank()) appendLine("電話：${p.phone}")
      if (p.url.isNotBlank()) appendLine(p.url)
      append("地図：https://www.google.com/maps/search/?api=1&query=$geo")
    }
    val i = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
      .putExtra(CalendarContract.Events.TITLE, title)
      .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
      .putExtra(CalendarContract.Events.DESCRIPTION, desc)
    start(ctx, i, "カレンダーのアプリが見つかりませんでした")
  }

  /** ワンタップ発信。ACTION_DIAL なので権限不要・最終操作はユーザが行う。 */
  fun dial(ctx: Context, phone: String) {
    // Keeps only digits and plus signs, e.g. "03-1234-5678" becomes "0312345678"; if none remain,
    // no intent is sent.
    val digits = phone.filter { it.isDigit() || it == '+' }
    if (digits.isEmpty()) return
    start(ctx, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")), "電話のアプリが見つかりませんでした")
  }

  /**
   * Intent.ACTION_VIEW で開く。http(s) のみ受け付ける。
   */
  fun openUrl(ctx: Context, url: String) {
    val u = normalizeUrl(url)
    if (u == null) {
      Toast.makeText(ctx, "URL の形が正しくないようです", Toast.LENGTH_SHORT).show()
      return
    }
    start(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(u)), "開けるアプリが見つかりませんでした")
  }

  /** 許可スキームの正規化。不正/非対応スキーム・空白入りは null。 */
  fun normalizeUrl(raw: String): String? {
    val t = raw.trim()
    if (t.isEmpty() || t.any { it.isWhitespace() }) return null
    val withScheme = if ("://" in t) t else "https://$t"
    val scheme = Uri.parse(withScheme).scheme?.lowercase()
    return if (scheme == "http" || scheme == "https") withScheme else null
  }

  private fun start(ctx: Context, i: Intent, notFound: String) {
    try {
      // NEW_TASK lets this start from a non-Activity Context.
      ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
      Toast.makeText(ctx, notFound, Toast.LENGTH_LONG).show()
    }
  }
}
