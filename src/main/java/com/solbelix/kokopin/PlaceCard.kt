package com.solbelix.kokopin

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 一覧の1件。選択バッジ（選んだ順の番号）、名前・住所・メモ・距離、タグ、写真、
 * 行った／お気に入り、各操作のボタン。引数の順は PlaceItemContent が渡す順。
 */
@Composable
fun PlaceCard(
    place: Place,
    badge: Int?,
    selecting: Boolean,
    onSelect: () -> Unit,
    meters: Float?,
    modifier: Modifier,
    onFav: (Boolean) -> Unit,
    onVisited: (Boolean) -> Unit,
    onAddPhoto: () -> Unit,
    onOpenPhoto: (String) -> Unit,
    onPost: () -> Unit,
    autoRotate: Boolean,
    onStreetView: () -> Unit,
    onPaste: () -> Unit,
    onTag: (String) -> Unit,
    onCalendar: () -> Unit,
    onOpenUrl: () -> Unit,
    onMap: () -> Unit,
    onNavigate: () -> Unit,
    onShare: () -> Unit,
    onCall: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = MaterialTheme.shapes.large,
        border = if (badge != null) BorderStroke(2.dp, Kp.Rose) else null,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While places are selected, a tap anywhere on the heading adds or removes this one.
            Row(
                Modifier.fillMaxWidth().then(if (selecting) Modifier.clickable(onClick = onSelect) else Modifier),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    Modifier.size(32.dp).clip(CircleShape)
                        .then(if (badge != null) Modifier.background(Kp.brand) else Modifier.border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
                        .clickable(onClick = onSelect),
                    contentAlignment = Alignment.Center,
                ) {
                    if (badge != null) Text("$badge", color = Color.White, fontWeight = FontWeight.Bold)
                    else Icon(Icons.Filled.Check, "選択", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.outline)
                }
                place.photos.firstOrNull()?.let { Cover(it, autoRotate, onOpenPhoto) }
                Column(Modifier.weight(1f)) {
                    Text(place.name.ifBlank { place.address }.ifBlank { "名前のない場所" }, fontWeight = FontWeight.Bold)
                    if (place.name.isNotBlank() && place.address.isNotBlank()) {
                        Text(place.address, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                meters?.let { Text(formatDistance(it), style = MaterialTheme.typography.labelLarge) }
            }
            if (place.memo.isNotBlank()) Text(place.memo, style = MaterialTheme.typography.bodyMedium)
            if (place.tags.isNotEmpty()) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    place.tags.forEach { t -> Pill("# $t", false, compact = true) { onTag(t) } }
                }
            }
            PhotoStrip(place.photos, onOpenPhoto, onAddPhoto)
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                CheckRow("行った", place.visited, onVisited)
                CheckRow("お気に入り", place.fav, onFav)
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                Action(Icons.Filled.Place, "地図", onMap)
                Action(Icons.AutoMirrored.Filled.Send, "ナビ", onNavigate)
                Action(Icons.Filled.Person, "ストリートビュー", onStreetView)
                Action(Icons.Filled.Share, "共有", onShare)
                Action(Icons.Filled.ThumbUp, "投稿", onPost)
                if (place.phone.isNotBlank()) Action(Icons.Filled.Call, "電話", onCall)
                if (place.url.isNotBlank()) Action(Icons.AutoMirrored.Filled.ExitToApp, "リンク", onOpenUrl)
                Action(Icons.Filled.DateRange, "カレンダー", onCalendar)
                Action(Icons.Filled.Create, "メモに貼り付け", onPaste)
                Action(Icons.Filled.Edit, "編集", onEdit)
                Action(Icons.Filled.Delete, "削除", onDelete)
            }
        }
    }
}

/** 表紙の写真。自動回転がオンなら、ヨコ撮り（横長）の写真を縦に起こして見せる。 */
@Composable
private fun Cover(name: String, autoRotate: Boolean, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val wide = remember(name) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(PhotoStore.file(ctx, name).path, bounds)
        bounds.outWidth > bounds.outHeight
    }
    PhotoThumb(name, Modifier.size(56.dp).rotate(if (autoRotate && wide) 90f else 0f).clickable { onOpen(name) })
}

@Composable
private fun Action(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick) { Icon(icon, label) }
}

/** ラベルごとタップできるチェックボックス。 */
@Composable
fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, null)
        Text(label)
    }
}
