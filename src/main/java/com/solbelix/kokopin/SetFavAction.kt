/*
 * Repository action that sets the fav flag for the held place's id.
 */
package com.solbelix.kokopin

class SetFavAction(private val place: Place, private val fav: Boolean) : (PlaceRepository) -> Unit {
    override fun invoke(repository: PlaceRepository) { repository.setFav(place.id, fav) }
}
