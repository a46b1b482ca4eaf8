package com.vallevik.billscanner.ui.archive

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.BillRepository
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.export.BackupManager
import com.vallevik.billscanner.export.ExcelExporter
import com.vallevik.billscanner.ui.results.Scope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** What the archive list shows: a scope, optionally only bills not yet exported and chosen statuses. */
data class ArchiveFilter(
    val scope: Scope = Scope.ALL,
    val notYetExported: Boolean = false,
    /** Empty = every status. */
    val statuses: Set<BillStatus> = emptySet(),
)

/** A bill goes into Excel once the server has it: not waiting, not failed and not a duplicate. */
fun BillEntity.exportable(): Boolean = status != BillStatus.PENDING && status != BillStatus.FAILED && !duplicate

/**
 * The local archive: the bills on the phone filtered by [ArchiveFilter], a selection to delete,
 * Excel export of a scope, and backup/restore. The last outcome is reported through [message].
 */
class ArchiveViewModel(
    private val repository: BillRepository,
    private val exporter: ExcelExporter,
    private val backupManager: BackupManager,
) : ViewModel() {

    private val all: StateFlow<List<BillEntity>?> =
        repository.observeBills().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _filter = MutableStateFlow(ArchiveFilter())
    val filter: StateFlow<ArchiveFilter> = _filter.asStateFlow()

    /** The bills the filter lets through, newest first; null until first read. */
    val bills: StateFlow<List<BillEntity>?> = combine(all, _filter) { bills, filter ->
        bills?.let { inScope(it, filter.scope) }?.filter { bill ->
            (!filter.notYetExported || bill.exportedAt == null) &&
                (filter.statuses.isEmpty() || bill.status in filter.statuses)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _selected = MutableStateFlow<Set<Long>>(emptySet())
    val selected: StateFlow<Set<Long>> = _selected.asStateFlow()

    /** Bills waiting on "Some bills won't be exported": the ones that would go, when confirmed. */
    private val _pendingExport = MutableStateFlow<List<BillEntity>?>(null)
    val pendingExport: StateFlow<List<BillEntity>?> = _pendingExport.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun setFilter(filter: ArchiveFilter) {
        _filter.value = filter
    }

    fun toggle(id: Long) {
        _selected.value = _selected.value.let { if (id in it) it - id else it + id }
    }

    fun clearSelection() {
        _selected.value = emptySet()
    }

    fun deleteSelected() = work("Could not delete") {
        val ids = _selected.value
        ids.forEach { repository.delete(it) }
        _selected.value = emptySet()
        "Deleted ${count(ids.size)}"
    }

    /** Exports the scope's bills that pass the other filters; asks first when some can't go. */
    fun export(scope: Scope) {
        val filter = _filter.value
        val chosen = inScope(all.value.orEmpty(), scope).filter { !filter.notYetExported || it.exportedAt == null }
        val ready = chosen.filter { it.exportable() }
        when {
            ready.isEmpty() -> _message.value = "There are no bills to export"
            ready.size < chosen.size -> _pendingExport.value = ready
            else -> write(ready)
        }
    }

    fun exportAnyway() {
        _pendingExport.value?.let(::write)
        _pendingExport.value = null
    }

    fun cancelExport() {
        _pendingExport.value = null
    }

    private fun write(bills: List<BillEntity>) = work("Could not export") {
        val file = exporter.export(bills)
        "Exported ${count(bills.size)} to Downloads/ScanDesk/${file.name}"
    }

    fun backup() = work("Could not back up") {
        val file = backupManager.backup()
        if (file == null) "There are no bills to back up" else "Backup saved to Downloads/ScanDesk/${file.name}"
    }

    fun restore(uri: Uri) = work("Could not restore") {
        val restored = backupManager.restore(uri)
        _selected.value = emptySet()
        "Restored ${count(restored)}"
    }

    /** Runs [block] once at a time, reporting its answer or, on failure, [failure] and the reason. */
    private fun work(failure: String, block: suspend () -> String) {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            _message.value = try {
                block()
            } catch (e: Exception) {
                AppLog.e(TAG, failure, e)
                "$failure: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                _busy.value = false
            }
        }
    }

    private fun count(n: Int) = if (n == 1) "1 bill" else "$n bills"

    /** The latest scan session is the one of the newest bill. */
    private fun inScope(bills: List<BillEntity>, scope: Scope): List<BillEntity> = when (scope) {
        Scope.ALL -> bills
        Scope.SESSION -> bills.firstOrNull()?.sessionId.let { session -> bills.filter { it.sessionId == session } }
    }

    private companion object {
        const val TAG = "Archive"
    }
}
