/*
 * Repository action, used by VisitedToggle, that sets the visited flag for the held place's id.
 */
package com.solbelix.kokopin

class SetVisitedAction(private val place: Place, private val visited: Boolean) : (PlaceRepository) -> Unit {
    override fun invoke(repository: PlaceRepository) {
        repository.setVisited(place.id, visited)
    }
}
