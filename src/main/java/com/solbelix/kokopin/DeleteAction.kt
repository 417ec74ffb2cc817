package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

// Marks this place as the one to delete.
class DeleteAction(private val place: Place, private val deleting: MutableState<Place?>) : () -> Unit { override fun invoke() = setDeleting(deleting, place) }
