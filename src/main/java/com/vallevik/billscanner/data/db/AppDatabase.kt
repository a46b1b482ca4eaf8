package com.vallevik.billscanner.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The phone's own database, plain SQLite: the local archive of bills (with their items and
 * corrections) and the upload queue. Each part declares its tables beside its entity.
 */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context, NAME, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        (BILL_TABLES + UPLOAD_TABLES).forEach(db::execSQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val NAME = "billscanner.db"
        private const val VERSION = 1

        fun create(context: Context): AppDatabase = AppDatabase(context.applicationContext)
    }
}
