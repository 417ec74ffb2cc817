package com.solbelix.kokopin

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes a place's row off-main, then its photo files.
suspend fun deletePlacePhotos(repo: PlaceRepository, place: Place, ctx: Context) {
    // repo.delete returns the file names; they are deleted only after the row is gone.
    val files = withContext(Dispatchers.IO) { repo.delete(place.id) }
    withContext(Dispatchers.IO) { PhotoStore.delete(ctx, files) }
}
