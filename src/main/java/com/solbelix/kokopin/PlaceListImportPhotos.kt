/*
 * Imports each URI through PhotoStore and skips any that throw. It then attaches the imported
 * results to the place and returns how many were added.
 */
package com.solbelix.kokopin

import android.content.Context
import android.net.Uri

internal suspend fun importPhotos(
    uris: List<Uri>, ctx: Context, repo: PlaceRepository, placeId: Long,
): Int {
    val added = uris.mapNotNull { uri ->
        runCatching { PhotoStore.`import`(ctx, uri) }.getOrNull()
    }
    added.forEach { repo.addPhoto(placeId, it) }
    return added.size
}
