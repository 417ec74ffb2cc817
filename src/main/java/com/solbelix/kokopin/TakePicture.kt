package com.solbelix.kokopin

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports the captured photo file into the app's photo store, attaches it to
 * the place if the import succeeded, then deletes the captured file.
 */
internal suspend fun takePicture(
    file: File,
    context: Context,
    repository: PlaceRepository,
    placeId: Long
): Unit = withContext(Dispatchers.IO) {
    // Any import failure becomes null, so no photo is attached.
    val imported = runCatching {
        PhotoStore.import(context, Uri.fromFile(file))
    }.getOrNull()
    imported?.let { repository.addPhoto(placeId, it) }
    // This also runs after a failed import, so that file is still removed.
    file.delete()
}
