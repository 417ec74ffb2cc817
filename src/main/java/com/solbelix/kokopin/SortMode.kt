/*
 * Defines the three list orders New, Old and Near, each with a display label.
 */
package com.solbelix.kokopin

enum class SortMode(val label: String) { New(""), Old(""), Near("") }
