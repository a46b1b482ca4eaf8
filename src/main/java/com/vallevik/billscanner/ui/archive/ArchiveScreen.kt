package com.vallevik.billscanner.ui.archive

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.vallevik.billscanner.data.db.BillEntity
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.rememberDownloadsAccess
import com.vallevik.billscanner.ui.DuplicateChip
import com.vallevik.billscanner.ui.StatusChip
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.results.BillStatusMarker
import com.vallevik.billscanner.ui.results.ResultsScreenLabels as Labels
import com.vallevik.billscanner.ui.results.Scope
import com.vallevik.billscanner.ui.theme.appColors
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The bills kept on this phone: filter them, open one, select and delete, export a scope to
 * Excel, back up or restore, and go to the exported files.
 */
@Composable
fun ArchiveScreen(onBack: () -> Unit, onBill: (Long) -> Unit, onExports: () -> Unit) {
    val container = appContainer()
    val model: ArchiveViewModel = viewModel {
        ArchiveViewModel(container.billRepository, container.excelExporter, container.backupManager)
    }
    val bills by model.bills.collectAsStateWithLifecycle()
    val filter by model.filter.collectAsStateWithLifecycle()
    val selected by model.selected.collectAsStateWithLifecycle()
    val pendingExport by model.pendingExport.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()
    val message by model.message.collectAsStateWithLifecycle()
    var filtering by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val downloadsAccess = rememberDownloadsAccess()

    Scaffold(
        topBar = {
            BackTopBar("Local archive", onBack) { TextButton(onClick = onExports, content = Labels.exportButtonText) }
        },
        bottomBar = {
            if (selected.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${selected.size} selected", Modifier.weight(1f))
                    TextButton(onClick = model::clearSelection, content = Labels.cancelButtonText)
                    Button(onClick = { confirmDelete = true }, enabled = !busy, content = Labels.deleteButtonText)
                }
            } else if (exporting) {
                ExportSheet(onScope = { exportScope -> exporting = false; downloadsAccess { model.export(exportScope) } }, onCancel = { exporting = false })
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { filtering = true }) { Text("Filter") }
                Button(onClick = { exporting = true }, enabled = !busy) { Text("Export to Excel") }
            }
            Text(
                "Showing: " + listOfNotNull(filter.scope.label, "not yet exported".takeIf { filter.notYetExported })
                    .plus(filter.statuses.map { it.name.replace('_', ' ') }).joinToString(" · "),
                Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.labelMedium,
            )
            BackupSection(enabled = !busy, onBackup = { downloadsAccess(model::backup) }, onRestore = model::restore)
            // The last outcome stays in view (with the file name to look for) until the next one.
            message?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.bodyMedium) }
            HorizontalDivider()
            val shown = bills
            when {
                shown == null || busy && shown.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                shown.isEmpty() ->
                    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                        Text("No bills here yet. Scanned bills are kept on this phone and show up here.")
                    }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(shown, key = { it.id }) { bill ->
                        BillRow(
                            bill = bill,
                            selected = bill.id in selected,
                            onClick = { if (selected.isEmpty()) onBill(bill.id) else model.toggle(bill.id) },
                            onLongClick = { model.toggle(bill.id) },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    if (filtering) FilterDialog(filter, onApply = { filtering = false; model.setFilter(it) }, onCancel = { filtering = false })
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            text = Labels.deleteConfirmationMessage,
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; model.deleteSelected() }, content = Labels.confirmDeleteButtonText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = Labels.confirmCancelButtonText) },
        )
    }
    pendingExport?.let { ready ->
        AlertDialog(
            onDismissRequest = model::cancelExport,
            title = Labels.someBillsNotExportedText,
            text = { Text("Bills still waiting, failed or marked as duplicates are left out; ${ready.size} will be exported.") },
            confirmButton = { TextButton(onClick = model::exportAnyway, content = Labels.exportAnywayButtonText) },
            dismissButton = { TextButton(onClick = model::cancelExport, content = Labels.exportDialogCancelButtonText) },
        )
    }
}

/** The scopes to export, as a panel over the bottom of the screen. */
@Composable
private fun ExportSheet(onScope: (Scope) -> Unit, onCancel: () -> Unit) {
    Surface(tonalElevation = 3.dp, shadowElevation = 3.dp) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Export which bills?", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { onScope(Scope.SESSION) }) { Labels.sessionScopeLabel() }
            TextButton(onClick = { onScope(Scope.ALL) }) { Labels.allScopeLabel() }
            TextButton(onClick = onCancel, content = Labels.sheetCancelButtonText)
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun FilterDialog(initial: ArchiveFilter, onApply: (ArchiveFilter) -> Unit, onCancel: () -> Unit) {
    var draft by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Filter") },
        text = {
            Column {
                Scope.entries.forEach { scope ->
                    Row(
                        Modifier.fillMaxWidth().toggleable(draft.scope == scope, role = Role.RadioButton) { draft = draft.copy(scope = scope) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = draft.scope == scope, onClick = null)
                        if (scope == Scope.SESSION) Labels.sessionScopeLabel() else Labels.allScopeLabel()
                    }
                }
                Row(
                    Modifier.fillMaxWidth().toggleable(draft.notYetExported, role = Role.Checkbox) { draft = draft.copy(notYetExported = it) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = draft.notYetExported, onCheckedChange = null)
                    Labels.notYetExportedText()
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BillStatus.entries.forEach { status ->
                        FilterChip(
                            selected = status in draft.statuses,
                            onClick = {
                                draft = draft.copy(statuses = draft.statuses.let { if (status in it) it - status else it + status })
                            },
                            label = { Text(status.name.replace('_', ' ')) },
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onApply(draft) }, content = Labels.applyButtonText) },
        dismissButton = { TextButton(onClick = onCancel, content = Labels.filterCancelButtonText) },
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BillRow(bill: BillEntity, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val error = MaterialTheme.colorScheme.error
    val review = appColors.amberMark
    val marker = remember(error, review) { BillStatusMarker(error, review) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(88.dp)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(4.dp).fillMaxHeight().background(marker(bill)))
        if (bill.imagePath != null) {
            AsyncImage(
                model = File(bill.imagePath),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.padding(8.dp).size(64.dp),
            )
        }
        Column(Modifier.weight(1f).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(bill.capturedAt)))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusChip(bill.status)
                if (bill.duplicate) DuplicateChip()
            }
            if (bill.exportedAt == null) {
                Labels.notYetExportedText()
            } else {
                Text("Exported " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(bill.exportedAt)))
            }
        }
        if (selected) Checkbox(checked = true, onCheckedChange = { onLongClick() })
    }
}
