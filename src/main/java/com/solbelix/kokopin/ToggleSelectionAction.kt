package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

// Toggles this place in/out of the selection.
class ToggleSelectionAction(private val place: Place, private val selected: MutableState<List<Long>>) : () -> Unit { override fun invoke() = toggle(selected, place.id) }
