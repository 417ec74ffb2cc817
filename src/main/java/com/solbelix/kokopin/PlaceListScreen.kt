package com.solbelix.kokopin

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 場所の一覧。整理バー、カード、選択した場所の経路と送信、各ダイアログ、メニュー、ピンのボタン。
 * [hasPrecise] が false なら、正確な位置情報がオフであることを伝えて設定へ案内する。
 */
@Composable
fun PlaceListScreen(hasPrecise: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember { PlaceRepository.get(ctx) }
    val places by repo.places.collectAsState(emptyList())
    val here = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val query = remember { mutableStateOf(ListQuery()) }
    val selected = remember { mutableStateOf(listOf<Long>()) }
    val autoRotate = remember { mutableStateOf(PhotoPrefs.autoRotate(ctx)) }
    val addPhotoFor = remember { mutableStateOf<Long?>(null) }
    val viewing = remember { mutableStateOf<Pair<Long, Int>?>(null) }
    val posting = remember { mutableStateOf<Place?>(null) }
    val streetFor = remember { mutableStateOf<Long?>(null) }
    val pasteFor = remember { mutableStateOf<Long?>(null) }
    val editing = remember { mutableStateOf<Place?>(null) }
    val deleting = remember { mutableStateOf<Place?>(null) }
    val update = remember { mutableStateOf<UpdateCheck.Info?>(null) }
    val askedPin = remember { mutableStateOf(0) }
    val guideFor = remember { mutableStateOf<Place?>(null) }
    // The place that the next picked or captured photos go to, and the camera's file.
    val photoTarget = remember { mutableStateOf<Long?>(null) }
    val capture = remember { mutableStateOf<File?>(null) }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        photoTarget.value?.let { id -> scope.launch(Dispatchers.IO) { importPhotos(uris, ctx, repo, id) } }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = capture.value
        val id = photoTarget.value
        if (ok && file != null && id != null) scope.launch { takePicture(file, ctx, repo, id) }
    }
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch { exportAndToast(ctx, uri) }
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importAndToast(ctx, uri) }
    }

    LaunchedEffect(Unit) {
        PhotoStore.clearCaptures(ctx)
        UpdateCheck.check(ctx, false)?.let { setUpdateInfo(update, it) }
    }
    LaunchedEffect(Unit) {
        LocationFetcher.fetch(ctx)?.let { here.value = it.latitude to it.longitude }
    }
    // Back from street view: the picker opens so that the screenshot goes to that place.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            val id = streetFor.value
            if (event == Lifecycle.Event.ON_RESUME && id != null) {
                streetFor.value = null
                photoTarget.value = id
                pick.launch("image/*")
            }
        }
        lifecycle.addObserver(observer)
        PlaceListDisposeEffect(lifecycle, observer)
    }

    val rows = applyQuery(places, query.value, here.value)
    val picked = selected.value.mapNotNull { id -> places.find { it.id == id } }
    val pinned = remember(askedPin.value) { PinShortcut.isPinned(ctx) }
    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton({ LocationSaveService.start(ctx) }) {
                Icon(Icons.Filled.LocationOn, null)
                Text("ここをピン", Modifier.padding(start = 8.dp))
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad)) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Kokopin", Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
                Box {
                    var open by remember { mutableStateOf(false) }
                    IconButton({ open = true }) { Icon(Icons.Filled.MoreVert, "メニュー") }
                    DropdownMenu(open, { open = false }) {
                        DropdownMenuItem({ Text("書き出す（CSV）") }, {
                            open = false
                            exporter.launch(Backup.suggestedFileName())
                        })
                        DropdownMenuItem({ Text("読み込む（CSV）") }, {
                            open = false
                            importer.launch(arrayOf("text/*"))
                        })
                        DropdownMenuItem({ Text("アップデートを確認") }, {
                            open = false
                            scope.launch { checkForUpdate(ctx, update) }
                        })
                        DropdownMenuItem({ Text("写真の自動回転") }, {
                            autoRotate.value = !autoRotate.value
                            PhotoPrefs.setAutoRotate(ctx, autoRotate.value)
                        }, trailingIcon = { if (autoRotate.value) Icon(Icons.Filled.Check, "オン") })
                        if (!pinned) DropdownMenuItem({ Text("ホーム画面に追加") }, {
                            open = false
                            RequestPinAction(ctx, askedPin)()
                        })
                    }
                }
            }
            if (!hasPrecise) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("正確な位置情報がオフです。ピンが少しずれることがあります", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton({ openAppSettings(ctx) }) { Text("設定を開く") }
                }
            }
            OrganizeBar(
                query.value,
                StatusFilter.entries.associateWith { f -> places.count(f::match) },
                tagsInUse(places),
                here.value != null,
            ) { setQuery(query, it) }
            if (picked.isNotEmpty()) {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${picked.size}か所を選択中", Modifier.weight(1f))
                    TextButton({ MapsLinks.route(ctx, picked) }) { Text("経路") }
                    TextButton({ SharePlace.shareMany(ctx, picked) }) { Text("まとめて送る") }
                    TextButton({ selected.value = emptyList() }) { Text("解除") }
                }
            }
            if (rows.isEmpty()) {
                Text(
                    if (places.isEmpty()) "まだピンがありません。「ここをピン」で今いる場所を残せます" else "条件に合う場所がありません",
                    Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            val itemContent = PlaceItemContent(rows, scope, repo, ctx, selected, autoRotate, addPhotoFor, viewing,
                posting, streetFor, pasteFor, query, editing, deleting)
            val itemKey = PlaceListItemKey({ (it as PlaceRow).place.id }, rows)
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                items(rows.size, { itemKey(it)!! }, PlaceListItemContentType(PlaceListDefaultContentType, rows)) {
                    itemContent(this, it)
                }
            }
        }
    }

    addPhotoFor.value?.let { id ->
        AddPhotoDialog(
            onDismiss = { addPhotoFor.value = null },
            onCamera = {
                addPhotoFor.value = null
                val (file, uri) = PhotoStore.newCaptureTarget(ctx)
                capture.value = file
                photoTarget.value = id
                camera.launch(uri)
            },
            onPick = {
                addPhotoFor.value = null
                photoTarget.value = id
                pick.launch("image/*")
            },
            onStreetView = {
                addPhotoFor.value = null
                places.find { it.id == id }?.let { p ->
                    if (StreetGuide.hidden(ctx)) StreetViewClick(p, ctx, streetFor)() else guideFor.value = p
                }
            },
        )
    }
    guideFor.value?.let { p ->
        StreetGuideDialog({ guideFor.value = null }) { hide ->
            if (hide) StreetGuide.hide(ctx)
            guideFor.value = null
            StreetViewClick(p, ctx, streetFor)()
        }
    }
    viewing.value?.let { (id, index) ->
        val p = places.find { it.id == id }
        PhotoViewer(
            p?.photos.orEmpty(), index, p?.coverFixed == true,
            onDismiss = { viewing.value = null },
            onDelete = { name -> scope.launch { removePlacePhoto(repo, name, ctx) } },
            onSetCover = { name ->
                setViewing(viewing, id to 0)
                placeListScreenIo(scope, repo) { it.setCover(id, name) }
            },
            onUnfix = { placeListScreenIo(scope, repo) { it.unfixCover(id) } },
        )
    }
    editing.value?.let { p ->
        EditDialog(p, { editing.value = null }) { e ->
            scope.launch(Dispatchers.IO) {
                repo.updateText(p.id, e.name, e.memo, e.phone, e.url)
                setPlaceAddress(repo, p, e.address)
                repo.setTags(p.id, e.tags)
            }
        }
    }
    deleting.value?.let { p ->
        DeleteDialog(p, { deleting.value = null }) {
            selected.value -= p.id
            scope.launch { deletePlacePhotos(repo, p, ctx) }
        }
    }
    pasteFor.value?.let { id ->
        PasteDialog({ pasteFor.value = null }) { text ->
            placeListScreenIo(scope, repo) { it.appendMemo(id, text) }
            Feedback.memoSaved(ctx)
        }
    }
    posting.value?.let { p -> PostDialog(p) { posting.value = null } }
    update.value?.let { info -> UpdateDialog(info) { update.value = null } }
}

// The screen's state, written by the click and action classes.
fun setQuery(query: MutableState<ListQuery>, q: ListQuery) { query.value = q }
fun queryOf(query: MutableState<ListQuery>): ListQuery = query.value
fun setUpdateInfo(update: MutableState<UpdateCheck.Info?>, info: UpdateCheck.Info) { update.value = info }
fun setAddPhotoFor(addPhotoFor: MutableState<Long?>, id: Long) { addPhotoFor.value = id }
fun setPasteFor(pasteFor: MutableState<Long?>, id: Long) { pasteFor.value = id }
fun setStreetFor(streetFor: MutableState<Long?>, id: Long) { streetFor.value = id }
fun setViewing(viewing: MutableState<Pair<Long, Int>?>, at: Pair<Long, Int>) { viewing.value = at }
fun setPosting(posting: MutableState<Place?>, place: Place) { posting.value = place }
fun setDeleting(deleting: MutableState<Place?>, place: Place) { deleting.value = place }
fun setEditing(editing: MutableState<Place?>, place: Place) { editing.value = place }

/** Adds the id to the end of the selection, or takes it out; the order is the badges' order. */
fun toggle(selected: MutableState<List<Long>>, id: Long) {
    selected.value = if (id in selected.value) selected.value - id else selected.value + id
}

/** Asks the launcher to pin the shortcut; the count makes the screen read PinShortcut.isPinned again. */
fun requestPin(ctx: Context, askedPin: MutableState<Int>) {
    PinShortcut.request(ctx)
    askedPin.value += 1
}

/** Runs one repository write off the main thread. */
fun placeListScreenIo(scope: CoroutineScope, repo: PlaceRepository, action: (PlaceRepository) -> Unit) {
    scope.launch(Dispatchers.IO, block = ioBlock(repo, action))
}
