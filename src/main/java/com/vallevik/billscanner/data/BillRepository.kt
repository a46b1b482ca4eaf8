package com.vallevik.billscanner.data

import com.vallevik.billscanner.data.db.AppDatabase
import com.vallevik.billscanner.data.db.BILL_CORRECTIONS
import com.vallevik.billscanner.data.db.BILL_ITEMS
import com.vallevik.billscanner.data.db.BillCorrection
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillItem
import com.vallevik.billscanner.data.db.billChanges
import com.vallevik.billscanner.data.db.billsChanged
import com.vallevik.billscanner.data.db.deleteBillRows
import com.vallevik.billscanner.data.db.queryBills
import com.vallevik.billscanner.data.db.readAll
import com.vallevik.billscanner.data.files.ImageStore
import com.vallevik.billscanner.data.upload.UploadQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The phone's archive of bills, read for the archive and detail screens. Writes come from the scan
 * queue (Bills.kt), the exporter and restore; deleting a bill happens here.
 */
class BillRepository(
    private val database: AppDatabase,
    private val imageStore: ImageStore,
    private val json: Json,
    private val uploads: UploadQueue,
) {
    /** Every bill, newest capture first, read again after each change to the archive. */
    fun observeBills(): Flow<List<BillEntity>> =
        billChanges.map { database.readableDatabase.queryBills() }.flowOn(Dispatchers.IO)

    suspend fun bill(id: Long): BillEntity? = withContext(Dispatchers.IO) {
        database.readableDatabase.queryBills("b.id = ?", arrayOf(id.toString())).firstOrNull()
    }

    suspend fun items(billId: Long): List<BillItem> = withContext(Dispatchers.IO) {
        database.readableDatabase.rawQuery(
            "SELECT id, bill_id, position, description, quantity, amount FROM $BILL_ITEMS WHERE bill_id = ? ORDER BY position, id",
            arrayOf(billId.toString()),
        ).readAll {
            BillItem(getLong(0), getLong(1), getInt(2), getString(3), if (isNull(4)) null else getDouble(4), if (isNull(5)) null else getDouble(5))
        }
    }

    suspend fun corrections(billId: Long): List<BillCorrection> = withContext(Dispatchers.IO) {
        database.readableDatabase.rawQuery(
            "SELECT id, bill_id, field, old_value, new_value, corrected_at FROM $BILL_CORRECTIONS WHERE bill_id = ? ORDER BY corrected_at, id",
            arrayOf(billId.toString()),
        ).readAll { BillCorrection(getLong(0), getLong(1), getString(2), getString(3), getString(4), getLong(5)) }
    }

    /** Removes the bill, its image, items, corrections and export marks, and its page from the upload queue. */
    suspend fun delete(id: Long) = withContext(Dispatchers.IO) {
        val bill = bill(id) ?: return@withContext
        bill.uploadId?.let { uploads.discard(it) }
        database.writableDatabase.deleteBillRows(id)
        imageStore.delete(bill.imagePath)
        billsChanged()
    }
}
