/*
 * Wraps one SQLite store of saved places and their photos behind a single shared instance, built
 * lazily by get. Every write goes through the helper's writable database and then bumps a counter
 * in a MutableStateFlow. The places flow turns each counter value into a full re-read on the IO
 * dispatcher, so collectors receive a fresh list after each change. importOne is the exception: it
 * does not bump the counter, so its rows reach subscribers only after notifyChanged.
 */
package com.solbelix.kokopin

import android.content.ContentValues
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * 장소 SQLite 데이터베이스에 접근하는 단일 창구. 데이터가 바뀌면 places Flow 가
 * 전체 목록을 다시 읽어 내보낸다.
 */
class PlaceRepository private constructor(ctx: Context) {
    /**
     * Passing the application context means the shared instance does not keep an Activity alive.
     */
    private val helper = PlaceDbHelper(ctx.applicationContext)
    /**
     * A StateFlow only emits values that differ from the last one, so incrementing ensures every
     * change produces a new emission. The starting value 0 gives each new collector an immediate
     * first read.
     */
    private val changes = MutableStateFlow(0)

    /** 변경이 있을 때마다 전체 장소 목록을 다시 읽어 내보내는 스트림. */
    val places: Flow<List<Place>> = changes.map { queryAll() }.flowOn(Dispatchers.IO)

    private fun queryAll(): List<Place> {
        // Photos are sorted by added_at and then by id, so the first file in each place's list is
        // the earliest one. setCover relies on this order to move its chosen file to the front.
        val photosByPlace = HashMap<Long, MutableList<String>>()
        helper.readableDatabase.rawQuery(
            "SELECT place_id, file FROM photos ORDER BY added_at, id", null
        ).use { c -> while (c.moveToNext()) photosByPlace.getOrPut(c.getLong(0)) { ArrayList() }.add(c.getString(1)) }

        val out = ArrayList<Place>()
        helper.readableDatabase.rawQuery(
            "SELECT id, lat, lng, accuracy, saved_at, name, memo, visited, address," +
            " phone, url, fav, tags, cover_fixed FROM places ORDER BY saved_at DESC, id DESC", null
        ).use { c -> while (c.moveToNext()) {
            // Rows with no photos get an empty list rather than null. A NULL accuracy column stays
            // null.
            out.add(Place(
                id = c.getLong(0), lat = c.getDouble(1), lng = c.getDouble(2),
                accuracy = if (c.isNull(3)) null else c.getFloat(3),
                savedAt = c.getLong(4), name = c.getString(5), memo = c.getString(6),
                visited = c.getInt(7) != 0, address = c.getString(8),
                phone = c.getString(9), url = c.getString(10), fav = c.getInt(11) != 0,
                tags = TagCodec.decode(c.getString(12)),
                photos = photosByPlace[c.getLong(0)] ?: emptyList(),
                coverFixed = c.getInt(13) != 0))
        } }
        return out
    }

    /** 새 장소를 추가하고 그 id 를 돌려준다. */
    fun insert(lat: Double, lng: Double, accuracy: Float?, savedAt: Long): Long {
        val id = helper.writableDatabase.insert("places", null, ContentValues().apply {
            put("lat", lat); put("lng", lng)
            // A null accuracy is stored as SQL NULL, which queryAll checks with isNull before
            // reading the value.
            if (accuracy != null) put("accuracy", accuracy) else putNull("accuracy")
            put("saved_at", savedAt)
        })
        changed(); return id
    }

    /**
     * A null phone or url leaves that column unchanged, while an empty string clears it. name and
     * memo are always overwritten after trimming.
     */
    fun updateText(id: Long, name: String, memo: String, phone: String? = null, url: String? = null) {
        helper.writableDatabase.update("places", ContentValues().apply {
            put("name", name.trim()); put("memo", memo.trim())
            phone?.let { put("phone", it.trim()) }; url?.let { put("url", it.trim()) }
        }, "id = ?", arrayOf(id.toString()))
        changed()
    }

    /** 현재 장소 목록을 한 번 읽어 돌려준다. */
    fun snapshot(): List<Place> = queryAll()

    /** 장소 하나의 주소를 적는다. */
    fun setAddress(id: Long, address: String) {
        helper.writableDatabase.update("places", ContentValues().apply { put("address", address) }, "id = ?", arrayOf(id.toString()))
        changed()
    }

    /** 가져오기: 한 장소를 들여온다. (saved_at, 좌표) 가 같은 장소가 이미 있으면 건너뛴다 — 멱등. */
    fun importOne(p: Place): Boolean {
        val db = helper.writableDatabase
        // saved_at must match exactly, but coordinates only need to be within 0.000001 degrees.
        // For example, a latitude of 37.5665 matches a stored 37.56650049.
        val exists = db.rawQuery(
            "SELECT 1 FROM places WHERE saved_at = ? AND abs(lat - ?) < 0.000001 AND abs(lng - ?) < 0.000001 LIMIT 1",
            arrayOf(p.savedAt.toString(), p.lat.toString(), p.lng.toString())
        ).use { it.moveToFirst() }
        // A duplicate returns false without writing anything.
        if (exists) return false
        db.insert("places", null, ContentValues().apply {
            put("lat", p.lat); put("lng", p.lng)
            if (p.accuracy != null) put("accuracy", p.accuracy) else putNull("accuracy")
            put("saved_at", p.savedAt); put("name", p.name.trim()); put("memo", p.memo.trim())
            put("visited", if (p.visited) 1 else 0); put("address", p.address.trim())
            put("phone", p.phone.trim()); put("url", p.url.trim()); put("fav", if (p.fav) 1 else 0)
            put("tags", TagCodec.encode(p.tags))
        })
        return true
    }

    /** 구독자에게 변경을 알린다. */
    fun notifyChanged() = changed()

    /**
     * 메모 끝에 줄을 바꿔 글을 덧붙인다. 메모가 비어 있으면 글만 적는다.
     * 읽고 다시 쓰는 대신 DB 가 직접 붙인다.
     */
    fun appendMemo(id: Long, text: String) {
        // char(10) is a newline. With a memo of "a" and text " b ", the stored memo becomes "a"
        // followed by a newline and "b". With an empty memo it becomes just "b".
        helper.writableDatabase.execSQL(
            "UPDATE places SET memo = CASE WHEN memo = '' THEN ? ELSE memo || char(10) || ? END WHERE id = ?",
            arrayOf(text.trim(), text.trim(), id)
        )
        changed()
    }

    fun setFav(id: Long, fav: Boolean) {
        helper.writableDatabase.update("places", ContentValues().apply {
            // Marking a place as a favourite also marks it visited. setVisited(false) clears fav,
            // so fav is never left set on an unvisited place by these two methods.
            put("fav", if (fav) 1 else 0); if (fav) put("visited", 1)
        }, "id = ?", arrayOf(id.toString()))
        changed()
    }

    fun setTags(id: Long, tags: List<String>) {
        helper.writableDatabase.update("places", ContentValues().apply {
            put("tags", TagCodec.encode(tags))
        }, "id = ?", arrayOf(id.toString()))
        changed()
    }

    fun addPhoto(placeId: Long, file: String) {
        val args = ContentValues().apply { put("place_id", placeId); put("file", file); put("added_at", System.currentTimeMillis()) }
        helper.writableDatabase.insert("photos", null, args)
        changed()
    }

    fun setCover(placeId: Long, file: String) {
        val db = helper.writableDatabase
        // The chosen file gets an added_at one below the place's current minimum. If the minimum
        // is 1000, the file gets 999 and sorts first in queryAll. cover_fixed then records that a
        // cover was picked.
        db.execSQL("UPDATE photos SET added_at = (SELECT IFNULL(MIN(added_at), 0) - 1 FROM photos WHERE place_id = ?) WHERE place_id = ? AND file = ?",
            arrayOf<Any>(placeId, placeId, file))
        db.execSQL("UPDATE places SET cover_fixed = 1 WHERE id = ?", arrayOf<Any>(placeId))
        changed()
    }

    fun unfixCover(placeId: Long) {
        helper.writableDatabase.execSQL("UPDATE places SET cover_fixed = 0 WHERE id = ?", arrayOf<Any>(placeId))
        changed()
    }

    /**
     * Rows are matched by file name alone, across every place.
     */
    fun removePhoto(file: String) {
        helper.writableDatabase.delete("photos", "file = ?", arrayOf(file))
        changed()
    }

    fun setVisited(id: Long, visited: Boolean) {
        helper.writableDatabase.update("places", ContentValues().apply {
            put("visited", if (visited) 1 else 0); if (!visited) put("fav", 0)
        }, "id = ?", arrayOf(id.toString()))
        changed()
    }

    /** 장소와 그 사진 기록을 지우고, 지운 사진의 파일 이름들을 돌려준다. */
    fun delete(id: Long): List<String> {
        val db = helper.writableDatabase
        val files = ArrayList<String>()
        // File names are collected before the rows are deleted, because they can no longer be read
        // afterwards. The caller receives them after the delete.
        db.rawQuery("SELECT file FROM photos WHERE place_id = ?", arrayOf(id.toString()))
            .use { c -> while (c.moveToNext()) files.add(c.getString(0)) }
        db.delete("photos", "place_id = ?", arrayOf(id.toString()))
        db.delete("places", "id = ?", arrayOf(id.toString()))
        changed()
        return files
    }

    private fun changed() {
        changes.update { it + 1 }
    }

    companion object {
        @Volatile private var instance: PlaceRepository? = null
        fun get(ctx: Context): PlaceRepository =
            instance ?: synchronized(this) { instance ?: PlaceRepository(ctx).also { instance = it } }
    }
}
