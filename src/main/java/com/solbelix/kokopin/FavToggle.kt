/*
 * Callback that passes a SetFavAction for its place and the new flag to placeListScreenIo, with
 * the held scope and repository.
 */
package com.solbelix.kokopin

import kotlinx.coroutines.CoroutineScope

class FavToggle(
    private val place: Place,
    private val scope: CoroutineScope,
    private val repository: PlaceRepository,
) : (Boolean) -> Unit {
    override fun invoke(fav: Boolean) {
        placeListScreenIo(scope, repository, SetFavAction(place, fav))
    }
}
