package com.solbelix.kokopin

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Removes one photo from a place and deletes its file off-main.
suspend fun removePlacePhoto(repo: PlaceRepository, name: String, ctx: Context) = withContext(Dispatchers.IO) {
    // Removes the photo's row first, then its file, both on the IO dispatcher.
    repo.removePhoto(name)
    PhotoStore.delete(ctx, listOf(name))
}
