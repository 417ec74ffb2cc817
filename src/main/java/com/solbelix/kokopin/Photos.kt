/*
 * Compose UI for the photos attached to a record. It has a horizontally scrolling thumbnail strip
 * with an add tile, a dialog that shows one photo large with paging, two-step delete and cover
 * controls, and a dialog for choosing how to add a photo. Both the thumbnails and the full images
 * load through PhotoStore off the main thread, inside produceState keyed on the photo name, and
 * show a placeholder until the bitmap arrives. These composables keep only local UI state (the
 * current index and the delete confirmation) and report every action through callbacks, so the
 * caller owns the list and any changes to it.
 */
package com.solbelix.kokopin

import androidx.compose.foundation.Image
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 記録に添付した写真のサムネイル列＋「写真を追加」。 */
@Composable
fun PhotoStrip(names: List<String>, onOpen: (String) -> Unit, onAdd: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each thumbnail passes its own name to onOpen. The add tile below is always drawn after
        // the list, so an empty names list still shows a strip with just the add tile.
        names.forEach { n -> Thumb(n, Modifier.size(76.dp).clickable { onOpen(n) }) }
        Box(
            Modifier.size(76.dp).clip(MaterialTheme.shapes.small)
                .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.small)
                .clickable(onClick = onAdd),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Add, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("写真", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * This public wrapper uses the same private renderer, so callers elsewhere get identical loading,
 * clipping and placeholder behaviour.
 */
@Composable
fun PhotoThumb(name: String, modifier: Modifier) = Thumb(name, modifier)

@Composable
private fun Thumb(name: String, modifier: Modifier) {
    val ctx = LocalContext.current
    // The state starts as null and restarts whenever name changes. Until the load finishes, or if
    // it yields null, the box shows only its surfaceVariant background.
    val bmp = produceState<ImageBitmap?>(null, name) {
        value = withContext(Dispatchers.IO) { PhotoStore.loadThumb(ctx, name, 240) }
    }
    Box(modifier.clip(MaterialTheme.shapes.small).background(MaterialTheme.colorScheme.surfaceVariant)) {
        // matchParentSize makes the image take whatever size the caller's modifier gives the box,
        // and Crop fills that box without letterboxing.
        bmp.value?.let { Image(bitmap = it, contentDescription = "写真", contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize()) }
    }
}

/**
 * 写真の拡大表示と削除。[names] を前後の写真へめくれる。[isFixed] はこの記録が代表地点に
 * 固定されているか。
 */
@Composable
fun PhotoViewer(
    names: List<String>,
    initialIndex: Int,
    isFixed: Boolean,
    onDismiss: () -> Unit,
    onDelete: (String) -> Unit,
    onSetCover: (String) -> Unit,
    onUnfix: () -> Unit,
) {
    val ctx = LocalContext.current
    // The index is keyed on names, so a new list resets it to initialIndex. It is clamped into
    // range: initialIndex 5 with 3 names gives 2. An empty list clamps to 0.
    var index by remember(names) { mutableStateOf(initialIndex.coerceIn(0, (names.size - 1).coerceAtLeast(0))) }
    // When there is no photo at the index, for example an empty list, the dialog calls onDismiss
    // and emits nothing, which is how it closes itself.
    val name = names.getOrNull(index) ?: run { onDismiss(); return }
    // Keying on name means moving to another photo cancels a half-finished delete confirmation.
    var confirm by remember(name) { mutableStateOf(false) }
    // A null result leaves the loading text in place.
    val bmp = produceState<ImageBitmap?>(null, name) {
        value = withContext(Dispatchers.IO) { PhotoStore.loadFull(ctx, name) }
    }

    // Deleting takes two taps. The first only sets confirm, and the second calls onDelete(name).
    // The dialog never edits names itself; the caller must pass an updated list, which then resets
    // the index through remember(names).
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("閉じる") } },
        dismissButton = {
            if (confirm) TextButton({ onDelete(name) }) { Text("本当に消す？", color = MaterialTheme.colorScheme.error) }
            else TextButton({ confirm = true }) { Text("削除") }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    bmp.value?.let {
                        Image(bitmap = it, contentDescription = "写真", contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium))
                    } ?: Text("読み込み中…")
                }
                // The cover and paging controls appear only when there is more than one photo.
                // With a single photo, only viewing and deleting are offered.
                if (names.size > 1) {
                    // 表紙／代表の固定ボタン。表紙（固定中）なら解除、それ以外ならその写真を代表に指定。
                    if (index == 0 && isFixed) {
                        TextButton(onUnfix, modifier = Modifier.fillMaxWidth()) {
                            Text("代表地点の固定を解除（表紙から外す）")
                        }
                    } else {
                        TextButton({ onSetCover(name) }, modifier = Modifier.fillMaxWidth()) {
                            Text("この写真で代表にする（表紙にする）")
                        }
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The buttons are disabled at each end, which keeps index within 0 until
                        // size minus 1. The counter is 1-based: index 0 of 3 photos shows "1 / 3".
                        TextButton({ index -= 1 }, enabled = index > 0) { Text("‹ 前へ") }
                        Text("${index + 1} / ${names.size}",
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                        TextButton({ index += 1 }, enabled = index < names.size - 1) { Text("次へ ›") }
                    }
                }
            }
        },
        shape = MaterialTheme.shapes.extraLarge,
    )
}

/**
 * 写真を追加する：カメラで撮る／撮った写真から選ぶ／ストリートビューから。
 */
@Composable
fun AddPhotoDialog(
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
    onPick: () -> Unit,
    onStreetView: () -> Unit,
) {
    // Choosing an option only forwards the matching callback and does not call onDismiss. Closing
    // the dialog after a choice is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("閉じる") } },
        title = { Text("写真を追加") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                GradientButton("カメラで撮る", modifier = Modifier.fillMaxWidth(), onClick = onCamera)
                SoftButton("撮った写真から選ぶ", modifier = Modifier.fillMaxWidth(), onClick = onPick)
                SoftButton("ストリートビューから", modifier = Modifier.fillMaxWidth(), leadingIcon = Icons.Default.Person, onClick = onStreetView)
                Text("写真は Kokopin の中だけに保存します（ほかのアプリやアルバムには出ません）。",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp))
            }
        },
        shape = MaterialTheme.shapes.extraLarge,
    )
}
