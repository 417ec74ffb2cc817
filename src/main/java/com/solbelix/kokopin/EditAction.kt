package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

// Marks this place as the one being edited.
class EditAction(private val place: Place, private val editing: MutableState<Place?>) : () -> Unit { override fun invoke() = setEditing(editing, place) }
