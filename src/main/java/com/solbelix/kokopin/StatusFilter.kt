/*
 * Each filter's match tests a Place's visited or fav flag, and All accepts every place.
 */
package com.solbelix.kokopin

enum class StatusFilter(val label: String) {
    All(""), Todo(""), Done(""), Fav("⭐お気に入り");

    fun match(p: Place) = when (this) {
        All -> true
        Todo -> !p.visited
        Done -> p.visited
        Fav -> p.fav
    }
}
