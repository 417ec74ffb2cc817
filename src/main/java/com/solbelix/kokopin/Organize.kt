/*
 * Filters, sorts and displays a list of places, and draws the bar whose controls change that
 * filtering and sorting. applyQuery turns a Place list plus a ListQuery and an optional location
 * into PlaceRows: it filters first, then attaches distances, then sorts. tagsInUse builds the tag
 * list that OrganizeBar shows as chips. OrganizeBar keeps no query state itself: each control
 * calls onChange with a copy of q with one field changed, so the caller must store that ListQuery
 * and pass it back in. SortChip's only local state is whether its menu is open.
 */
package com.solbelix.kokopin

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** よく使うタグ（未使用なら一覧に出ない）。 */
val PRESET_TAGS = listOf("ごはん", "カフェ", "景色", "買い物", "おでかけ", "訪問先")

/**
 * 検索・状態絞り込み・タグ絞り込み・並べ替えを一括適用する純粋関数。
 * - text: lowercase 部分一致（Locale.JAPAN）、空白区切りAND。
 *         対象は name/address/memo/phone/tags。
 * - 「近い順」は **現在地が渡されたときだけ** 適用。
 *   現在地がないときは並べ替えず絞り込み順のまま返す。
 */
fun applyQuery(list: List<Place>, q: ListQuery, here: Pair<Double, Double>?): List<PlaceRow> {
    // Blank or whitespace-only text yields an empty needle list, and all() on an empty list is
    // true, so the text check then passes every place. For example, "  Cafe  渋谷 " becomes ["cafe",
    // "渋谷"].
    val needle = q.text.trim().lowercase(Locale.JAPAN).split(Regex("\\s+")).filter { it.isNotEmpty() }
    // The status, tag and text checks must all pass. The tag check is an exact, case-sensitive
    // match. Each word only has to appear in one of the fields, so different words may match
    // different fields.
    val filtered = list.filter { p ->
        q.status.match(p) &&
            (q.tag == null || p.tags.contains(q.tag)) &&
            needle.all { word ->
                (listOf(p.name, p.address, p.memo, p.phone, p.tags.joinToString(" ")))
                    .any { it.lowercase(Locale.JAPAN).contains(word) }
            }
    }
    // Distances are computed after filtering, so places that were filtered out are never measured.
    val rows = filtered.map { p ->
        val m = if (here != null) {
            // distanceBetween writes the distance in meters into index 0 of the array it is given,
            // and that element is read right after.
            FloatArray(1).also {
                Location
                    .distanceBetween(here.first, here.second, p.lat, p.lng, it)
            }[0]
        } else {
            // meters stays null when no location was given, so PlaceRow holds no distance.
            null
        }
        PlaceRow(p, m)
    }
    // sortedWith and sortedBy are stable. For Near, rows at equal distance keep their filtered
    // order.
    return when (q.sort) {
        // 新・旧は savedAt 順。同値は id で同じ向きに並べる
        SortMode.New -> rows.sortedWith(
            compareByDescending<PlaceRow> { it.place.savedAt }.thenByDescending { it.place.id }
        )
        // Old is the exact reverse of New, including the id tie-break, so equal savedAt values
        // flip consistently between the two orders.
        SortMode.Old -> rows.sortedWith(compareBy<PlaceRow> { it.place.savedAt }.thenBy { it.place.id })
        // When a location is given, every row has meters, so the Float.MAX_VALUE fallback only
        // matters for a row without a distance, which would sort last.
        SortMode.Near -> if (here == null) rows else rows.sortedBy { it.meters ?: Float.MAX_VALUE }
    }
}

/** 距離表示：1km未満=「380m」（10m単位切り捨て）、以上=「1.2km」。 */
fun formatDistance(m: Float): String = if (m < 1000f) {
    "${(m / 10).toInt() * 10}m"
} else {
    // Below 1000 m the value is truncated to whole tens, so 999.9f becomes "990m". Above that, one
    // decimal is rounded, so 1234f becomes "1.2km". Locale.US keeps the decimal separator a period
    // on every device locale.
    String.format(Locale.US, "%.1fkm", m / 1000)
}

/** 登録済みタグを集める。プリセットは「使われているものだけ」先頭に、それ以外は並べ替えて後に。 */
fun tagsInUse(list: List<Place>): List<String> {
    // The set removes duplicate tags across places, so each tag appears once no matter how many
    // places use it.
    val present = list.flatMap { it.tags }.toSet()
    // Preset tags keep their PRESET_TAGS order, not alphabetical order. A preset that no place
    // uses is dropped.
    val preset = PRESET_TAGS.filter { it in present }
    // For example, if the tags in use are {夜景, 景色, ごはん}, the result is [ごはん, 景色, 夜景].
    val rest = present.filterNot { it in PRESET_TAGS }.sorted()
    return preset + rest
}

/** 整理バー：検索＋並べ替え／状態ピル／タグチップ。 */
@Composable
fun OrganizeBar(
    q: ListQuery,
    counts: Map<StatusFilter, Int>,
    tags: List<String>,
    hasLocation: Boolean,
    onChange: (ListQuery) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 2.dp)) {
        // 検索バー＋並べ替えメニュー
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every keystroke emits a new query, so filtering follows the text as it is typed.
            OutlinedTextField(
                value = q.text,
                onValueChange = { onChange(q.copy(text = it)) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("検索（店名・住所・タグ・メモ）") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = if (q.text.isNotEmpty()) {
                    { IconButton(onClick = { onChange(q.copy(text = "")) }) { Icon(Icons.Filled.Close, "クリア") } }
                } else {
                    // With no text there is no clear button; the button appears once text exists
                    // and resets text to "".
                    null
                },
                singleLine = true,
                shape = CircleShape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
                )
            )
            Spacer(Modifier.width(8.dp))
            // The chip only reports the chosen mode. Near is allowed even without a location, and
            // applyQuery then leaves the order unsorted.
            SortChip(q.sort, hasLocation) { onChange(q.copy(sort = it)) }
        }
        // 状態ピル
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One pill is drawn per StatusFilter entry, and a status missing from counts shows 0.
            // Tapping the selected status keeps it selected, unlike tag chips.
            StatusFilter.entries.forEach { f ->
                val n = counts[f] ?: 0
                Pill("${f.label} $n", q.status == f) { onChange(q.copy(status = f)) }
            }
        }
        // タグチップ（登録済みがあれば）
        if (tags.isNotEmpty()) {
            // Each scrolling row calls rememberScrollState separately, so the status row and the
            // tag row scroll independently.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                tags.forEach { t ->
                    Pill("# $t", q.tag == t, compact = true) {
                        // Tapping the active tag clears the tag filter, and tapping any other tag
                        // replaces it, so at most one tag filter is active.
                        onChange(q.copy(tag = if (q.tag == t) null else t))
                    }
                }
            }
        }
    }
}

/** 並べ替えチップ（タップでメニュー）。 */
@Composable
private fun SortChip(mode: SortMode, hasLocation: Boolean, onSelect: (SortMode) -> Unit) {
    // remember keeps the menu's open flag across recompositions; it belongs to this chip alone.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                .clickable { open = true }
                .padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The "現在地…" label replaces the mode label only when Near is selected and no location
            // exists yet.
            Text(
                if (mode == SortMode.Near && !hasLocation) {
                    "現在地…"
                } else {
                    mode.label
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "並べ替え", modifier = Modifier.size(18.dp))
        }
        // Dismissing the menu by tapping outside closes it without calling onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The check mark follows the mode passed in, so it moves only after the caller passes
            // back the new sort.
            SortMode.entries.forEach { m ->
                DropdownMenuItem(
                    text = { Text(m.label) },
                    onClick = {
                        open = false
                        onSelect(m)
                    },
                    leadingIcon = {
                        if (m == mode) Icon(Icons.Filled.Check, contentDescription = null)
                    }
                )
            }
        }
    }
}

/** ピル（選択時は反転、非選択時は縁取り）。 */
@Composable
fun Pill(label: String, selected: Boolean, compact: Boolean = false, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch ripple are cut to
    // the circle. padding comes after clickable, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .then(
                if (selected) {
                    // A selected pill is filled instead of bordered, and its icon and text use the
                    // background color so they stay readable.
                    Modifier.background(MaterialTheme.colorScheme.onBackground)
                } else {
                    Modifier.border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                }
            )
            .clickable(onClick = onClick)
            .padding(
                horizontal = if (compact) 12.dp else 14.dp,
                vertical = if (compact) 6.dp else 8.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (selected) {
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = MaterialTheme.colorScheme.background
            )
            // The spacer is drawn only with the check icon, so an unselected pill has no gap
            // before its label.
            Spacer(Modifier.width(4.dp))
        }
        Text(
            label,
            color = if (selected) {
                MaterialTheme.colorScheme.background
            } else {
                MaterialTheme.colorScheme.onBackground
            },
            fontSize = if (compact) 13.sp else 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
