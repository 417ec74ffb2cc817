package com.solbelix.kokopin

// Sets a typed address on a place.
suspend fun setPlaceAddress(repo: PlaceRepository, place: Place, addr: String) {
    // Only place.id reaches the repository; no other field of place is read.
    repo.setAddress(place.id, addr)
}
