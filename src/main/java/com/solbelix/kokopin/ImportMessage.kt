/*
 * Builds the import result text from Backup.import_, or the error text if it throws.
 */
package com.solbelix.kokopin

import android.content.Context
import android.net.Uri

suspend fun importMessage(ctx: Context, uri: Uri): String =
    runCatching { Backup.import_(ctx, uri) }.fold(
        onSuccess = { r ->
            buildString {
                // The added count always appears; the skipped and broken notes are appended only
                // when above zero, so added 3, skipped 0, broken 2 yields just the added and
                // broken parts.
                append("${r.added}件を読み込みました")
                if (r.skipped > 0) append("（すでにある${r.skipped}件は飛ばしました）")
                if (r.broken > 0) append("。読めない行が${r.broken}行ありました")
            }
        },
        onFailure = { "読み込めませんでした：${it.message}" },
    )
