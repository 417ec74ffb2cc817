package com.solbelix.kokopin

/** 場所と、そこまでの距離（メートル、不明なら null）の組 */
data class PlaceRow(val place: Place, val meters: Float?)
