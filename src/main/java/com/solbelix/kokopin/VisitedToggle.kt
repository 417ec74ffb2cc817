/*
 * Callback that passes a SetVisitedAction with its place and new flag to placeListScreenIo, using
 * the held scope and repository.
 */
package com.solbelix.kokopin

import kotlinx.coroutines.CoroutineScope

class VisitedToggle(
    private val place: Place,
    private val scope: CoroutineScope,
    private val repository: PlaceRepository,
) : (Boolean) -> Unit {
    override fun invoke(visited: Boolean) {
        placeListScreenIo(scope, repository, SetVisitedAction(place, visited))
    }
}
