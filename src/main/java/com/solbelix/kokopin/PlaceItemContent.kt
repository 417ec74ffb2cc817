/*
 * Renders the place at a given position in a row list as a card for a lazy list, wiring the card's
 * actions to screen state that is shared through MutableState holders. Reading selected and
 * autoRotate during composition ties the card to their current values, and the action objects
 * built here get the same holders as the rest of the screen.
 */
package com.solbelix.kokopin

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one row of the place list as a [PlaceCard], with its selection
 * badge and all card actions bound to the screen state.
 */
class PlaceItemContent(
    private val items: List<PlaceRow>,
    private val scope: CoroutineScope,
    private val repo: PlaceRepository,
    private val ctx: Context,
    private val selected: MutableState<List<Long>>,
    private val autoRotate: MutableState<Boolean>,
    private val addPhotoFor: MutableState<Long?>,
    private val viewing: MutableState<Pair<Long, Int>?>,
    private val posting: MutableState<Place?>,
    private val streetFor: MutableState<Long?>,
    private val pasteFor: MutableState<Long?>,
    private val query: MutableState<ListQuery>,
    private val editing: MutableState<Place?>,
    private val deleting: MutableState<Place?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val row = items[index]
        val p = row.place
        // Gives the 1-based position of this place in the selection order, or null when it is
        // unselected; for example, with selected [7, 3], the place with id 3 gets badge 2.
        val badge = selected.value.indexOf(p.id).takeIf { it >= 0 }?.plus(1)
        // New action objects are built on each recomposition of this row.
        PlaceCard(
            p,
            badge,
            selected.value.isNotEmpty(),
            ToggleSelectionAction(p, selected),
            row.meters,
            Modifier.padding(horizontal = 16.dp),
            FavToggle(p, scope, repo),
            VisitedToggle(p, scope, repo),
            AddPhotoClick(p, addPhotoFor),
            ViewingPhotoSelect(p, viewing),
            PostingClick(p, posting),
            autoRotate.value,
            StreetViewClick(p, ctx, streetFor),
            PasteClick(p, pasteFor),
            QueryChangeHandler(query),
            AddToCalendarAction(ctx, p),
            OpenUrlAction(ctx, p),
            OpenMapAction(ctx, p),
            NavigateAction(ctx, p),
            ShareAction(ctx, p),
            DialAction(ctx, p),
            EditAction(p, editing),
            DeleteAction(p, deleting),
        )
    }
}
