package com.solbelix.kokopin

import androidx.compose.runtime.MutableState

// Updates the text filter as the search box changes.
class QueryChangeHandler(private val query: MutableState<ListQuery>) : (String) -> Unit { override fun invoke(t: String) = setQuery(query, queryOf(query).copy(text = t)) }
