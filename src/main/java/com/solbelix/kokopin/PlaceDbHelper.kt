/*
 * Creates and migrates the SQLite file that holds places and their photos, at schema version 5. A
 * fresh install runs onCreate, which builds the full places table and then the photos table. An
 * older file runs onUpgrade, which adds each missing column in version order. Photos point to
 * places only through place_id, which has an index but no foreign key.
 */
package com.solbelix.kokopin

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class PlaceDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "places.db", null, 5) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """CREATE TABLE places (
  id        INTEGER PRIMARY KEY AUTOINCREMENT,
  lat       REAL    NOT NULL,
  lng       REAL    NOT NULL,
  accuracy  REAL,
  saved_at  INTEGER NOT NULL,
  name      TEXT    NOT NULL DEFAULT '',
  memo      TEXT    NOT NULL DEFAULT '',
  visited   INTEGER NOT NULL DEFAULT 0,
  address   TEXT    NOT NULL DEFAULT '',
  phone     TEXT    NOT NULL DEFAULT '',
  url       TEXT    NOT NULL DEFAULT '',
  fav       INTEGER NOT NULL DEFAULT 0,
  tags      TEXT    NOT NULL DEFAULT '',
  cover_fixed INTEGER NOT NULL DEFAULT 0
)"""
    )
    // Shared with onUpgrade, so fresh and migrated databases get the same photos table.
    createPhotos(db)
  }
  private fun createPhotos(db: SQLiteDatabase) {
    db.execSQL(
      "CREATE TABLE IF NOT EXISTS photos (id INTEGER PRIMARY KEY AUTOINCREMENT, place_id INTEGER NOT NULL, file TEXT NOT NULL, added_at INTEGER NOT NULL)"
    )
    db.execSQL("CREATE INDEX IF NOT EXISTS photos_place ON photos(place_id)")
  }
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // Each block checks only oldVersion, so a version-1 file runs every block below in order and
    // ends at the version-5 schema.
    if (oldVersion < 2) db.execSQL("ALTER TABLE places ADD COLUMN address TEXT NOT NULL DEFAULT ''")
    if (oldVersion < 3) {
      db.execSQL("ALTER TABLE places ADD COLUMN phone TEXT NOT NULL DEFAULT ''")
      db.execSQL("ALTER TABLE places ADD COLUMN url TEXT NOT NULL DEFAULT ''")
    }
    if (oldVersion < 4) {
      db.execSQL("ALTER TABLE places ADD COLUMN fav INTEGER NOT NULL DEFAULT 0")
      db.execSQL("ALTER TABLE places ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
      // IF NOT EXISTS keeps this harmless even if the photos table is already present.
      createPhotos(db)
    }
    if (oldVersion < 5) {
      db.execSQL("ALTER TABLE places ADD COLUMN cover_fixed INTEGER NOT NULL DEFAULT 0")
    }
  }
}
