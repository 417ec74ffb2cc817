/*
 * Immutable record of one saved location pin: coordinates, save time, user text fields, flags,
 * tags and photo list.
 */
package com.solbelix.kokopin

data class Place(
  val id: Long,
  val lat: Double,
  val lng: Double,
  val accuracy: Float?,
  val savedAt: Long,
  val name: String,
  val memo: String,
  val visited: Boolean,
  val address: String,
  val phone: String = "",
  val url: String = "",
  val fav: Boolean = false,
  val tags: List<String> = emptyList(),
  val photos: List<String> = emptyList(),
  val coverFixed: Boolean = false,
)
