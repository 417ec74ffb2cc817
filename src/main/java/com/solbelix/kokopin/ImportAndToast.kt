/*
 * Builds the import message on the IO dispatcher, then shows it as a long toast.
 */
package com.solbelix.kokopin

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importAndToast(ctx: Context, uri: Uri) {
    val msg = withContext(Dispatchers.IO) { importMessage(ctx, uri) }
    // The toast runs after withContext returns, so on the caller's dispatcher rather than IO.
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
}
