/*
 * Turns Backup.export's returned count into a success message, or any thrown error into a failure
 * message with its text.
 */
package com.solbelix.kokopin

import android.content.Context
import android.net.Uri

suspend fun exportMessage(ctx: Context, uri: Uri): String =
    runCatching { Backup.export(ctx, uri) }.fold(
        onSuccess = { "${it}件を書き出しました" },
        onFailure = { "書き出せませんでした：${it.message}" },
    )
