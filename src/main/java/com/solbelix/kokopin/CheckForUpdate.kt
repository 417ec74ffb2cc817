/*
 * Runs an update check and either shows a long toast naming the installed version as current or
 * hands the found update info to setUpdateInfo.
 */
package com.solbelix.kokopin

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun checkForUpdate(ctx: Context, update: MutableState<UpdateCheck.Info?>) {
    val info = UpdateCheck.check(ctx, true)
    // A null result from UpdateCheck.check is read as "no newer version".
    if (info == null) {
        Toast.makeText(ctx, "いまの版（${BuildConfig.VERSION_NAME}）が最新です", Toast.LENGTH_LONG).show()
    } else {
        setUpdateInfo(update, info)
    }
}
