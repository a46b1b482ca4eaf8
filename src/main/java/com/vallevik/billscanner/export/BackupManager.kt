package com.vallevik.billscanner.export

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.BILLS
import com.vallevik.billscanner.data.db.BILL_TABLES
import com.vallevik.billscanner.data.db.BILL_TABLE_NAMES
import com.vallevik.billscanner.data.db.billsChanged
import com.vallevik.billscanner.data.db.readAll
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.data.files.ImageStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Backs the archive up to one file in Downloads (a zip of the bill tables as a small SQLite
 * database, `bills.db`, and the bills' images under `images/`), and restores from such a file:
 * bills, items, corrections and exports are replaced; settings, sign-in and the upload queue stay.
 */
class BackupManager(
    private val context: Context,
    private val database: AppDatabase,
    private val imageStore: ImageStore,
    private val downloads: Downloads,
) {
    /** Writes a backup and returns it, or null when there are no bills to back up. */
    suspend fun backup(): File? = withContext(Dispatchers.IO) {
        val live = database.readableDatabase
        val images = live.rawQuery("SELECT image_path FROM $BILLS", null).readAll { getString(0) }
        if (images.isEmpty()) return@withContext null
        val dbFile = File(context.cacheDir, "backup-bills.db").apply { delete() }
        try {
            SQLiteDatabase.openOrCreateDatabase(dbFile, null).use { copy ->
                BILL_TABLES.forEach(copy::execSQL)
                BILL_TABLE_NAMES.forEach { table -> copyRows(live, copy, table) }
            }
            val name = "billscanner-backup-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
            val file = downloads.newFile(name, "zip")
            try {
                ZipOutputStream(file.outputStream().buffered()).use { zip ->
                    fun add(entry: String, from: File) {
                        zip.putNextEntry(ZipEntry(entry))
                        from.inputStream().use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                    add(DB_ENTRY, dbFile)
                    images.filterNotNull().map(::File).filter { it.isFile }.distinct().forEach { add(IMAGES + it.name, it) }
                }
            } catch (e: Exception) {
                file.delete()
                throw e
            }
            AppLog.i(TAG, "Backed up ${images.size} bills to ${file.name}")
            file
        } finally {
            dbFile.delete()
        }
    }

    /**
     * Replaces the archive with the backup behind [uri] and returns how many bills it held.
     * A file that is not a backup fails with [IllegalArgumentException] and changes nothing.
     */
    suspend fun restore(uri: Uri): Int = withContext(Dispatchers.IO) {
        val zipFile = File(context.cacheDir, "restore.zip")
        val dbFile = File(context.cacheDir, "restore-bills.db")
        try {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Could not open $uri")
            input.use { from -> zipFile.outputStream().use { from.copyTo(it) } }
            val zip = try {
                ZipFile(zipFile)
            } catch (e: IOException) {
                throw IllegalArgumentException("This file is not a backup", e)
            }
            zip.use {
                val entry = zip.getEntry(DB_ENTRY) ?: throw IllegalArgumentException("This file is not a backup")
                zip.getInputStream(entry).use { from -> dbFile.outputStream().use { from.copyTo(it) } }
                val backup = try {
                    SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
                } catch (e: Exception) {
                    throw IllegalArgumentException("The backup's database can't be read", e)
                }
                backup.use { replaceArchive(zip, backup) }
            }
        } finally {
            zipFile.delete()
            dbFile.delete()
        }
    }

    private fun replaceArchive(zip: ZipFile, backup: SQLiteDatabase): Int {
        val tables = backup.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).readAll { getString(0) }
        if (!tables.containsAll(BILL_TABLE_NAMES)) throw IllegalArgumentException("This file is not a backup")
        // Images first, so the restored rows can point at them. Names are reduced to their last
        // part so an entry can't write outside the store.
        imageStore.dir.mkdirs()
        val restored = zip.entries().asSequence()
            .filter { !it.isDirectory && it.name.startsWith(IMAGES) }
            .associate { entry ->
                val target = File(imageStore.dir, File(entry.name).name)
                zip.getInputStream(entry).use { from -> target.outputStream().use { from.copyTo(it) } }
                target.name to target.path
            }
        val live = database.writableDatabase
        live.beginTransaction()
        try {
            BILL_TABLE_NAMES.forEach { live.delete(it, null, null) }
            BILL_TABLE_NAMES.forEach { table ->
                copyRows(backup, live, table) { row ->
                    if (table == BILLS) {
                        // The backup's upload ids belong to the queue it was made beside, not this one.
                        row.putNull("upload_id")
                        val path = row.getAsString("image_path")
                        row.put("image_path", path?.let { restored[File(it).name] })
                    }
                }
            }
            live.setTransactionSuccessful()
        } finally {
            live.endTransaction()
        }
        billsChanged()
        val count = backup.rawQuery("SELECT COUNT(*) FROM $BILLS", null).readAll { getInt(0) }.single()
        AppLog.i(TAG, "Restored $count bills")
        return count
    }

    /** Copies every row of [table], column by column with its stored type, through [edit]. */
    private fun copyRows(from: SQLiteDatabase, to: SQLiteDatabase, table: String, edit: (ContentValues) -> Unit = {}) {
        from.rawQuery("SELECT * FROM $table", null).readAll {
            ContentValues().apply {
                columnNames.forEachIndexed { i, name ->
                    when (getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> putNull(name)
                        Cursor.FIELD_TYPE_INTEGER -> put(name, getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> put(name, getDouble(i))
                        Cursor.FIELD_TYPE_BLOB -> put(name, getBlob(i))
                        else -> put(name, getString(i))
                    }
                }
            }
        }.forEach { row ->
            edit(row)
            to.insertOrThrow(table, null, row)
        }
    }

    private companion object {
        const val TAG = "Backup"
        const val DB_ENTRY = "bills.db"
        const val IMAGES = "images/"
    }
}
