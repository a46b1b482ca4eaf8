package com.vallevik.billscanner.ui.scan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.db.UploadStatus
import com.vallevik.billscanner.data.upload.UploadQueue
import com.vallevik.billscanner.data.upload.uploadKey
import java.io.File

/**
 * The payment status sent with the pages: the company default while nothing else is chosen
 * (null), or one of the explicit choices.
 */
@Composable
fun ScanPaymentRow(
    paymentDefault: PaymentDefault?,
    payment: UploadQueue.PaymentChoice?,
    onPayment: (UploadQueue.PaymentChoice?) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text("Payment", style = MaterialTheme.typography.labelLarge)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (paymentDefault != null) {
                FilterChip(
                    selected = payment == null,
                    onClick = { onPayment(null) },
                    label = { Text("Default: ${paymentDefault.label}") },
                )
            }
            UploadQueue.PaymentChoice.entries.forEach { choice ->
                FilterChip(selected = payment == choice, onClick = { onPayment(choice) }, label = { Text(choice.label) })
            }
        }
        // Who pays and how, when the default says so and the default is in use.
        val details = paymentDefault?.takeIf { payment == null }
            ?.let { listOfNotNull(it.paidBy?.let { by -> "Paid by $by" }, it.paymentMethod) }
            .orEmpty()
        if (details.isNotEmpty()) {
            Text(
                details.joinToString(" \u00b7 "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Department and project pickers; a list the company does not have is not shown. */
@Composable
fun ScanAssignmentRows(
    options: ScanOptions,
    departmentId: String?,
    onDepartment: (String?) -> Unit,
    projectId: String?,
    onProject: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (options.departments.isNotEmpty()) OptionPicker("Department", options.departments, departmentId, onDepartment)
        if (options.projects.isNotEmpty()) OptionPicker("Project", options.projects, projectId, onProject)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OptionPicker(
    label: String,
    options: List<ScanOptions.Option>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = selectedId?.let { id -> options.firstOrNull { it.id == id }?.name ?: id } ?: "None",
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text("None") }, onClick = { onSelect(null); expanded = false })
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.name) }, onClick = { onSelect(option.id); expanded = false })
            }
        }
    }
}

/**
 * One page of the session: its picture, where it stands, and "Try again" for a failed page or
 * "Send anyway" for a held one. A sent page shows the server's live reading word, when there is one.
 */
@Composable
fun SessionPageRow(upload: UploadEntity, readingWords: Map<String, String>, onRetry: () -> Unit) {
    LaunchedEffect(upload.id) { ScanTrace.markOnce(uploadKey(upload.id), "card visible") }
    val (title, detail) = when (upload.status) {
        UploadStatus.HELD -> "Waiting for you" to "The picture may be hard to read."
        UploadStatus.QUEUED -> "Waiting to send" to upload.lastError
        UploadStatus.UPLOADING -> "Sending\u2026" to null
        UploadStatus.FAILED -> "Not sent" to (upload.lastError ?: "The upload did not go through.")
        UploadStatus.DONE ->
            (upload.documentId?.let { readingWords[it] } ?: "Sent") to "The server has it and is reading it."
        UploadStatus.DUPLICATE -> "Already in ${upload.alreadyInLabel ?: "Bills"}" to duplicateMessage(upload)
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        upload.imagePath?.let { path ->
            AsyncImage(
                model = File(path),
                contentDescription = "The scanned page",
                modifier = Modifier.padding(end = 12.dp).size(48.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            detail?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (upload.attempts > 1 && upload.status == UploadStatus.FAILED) {
                Text(
                    "${upload.attempts} attempts so far.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        when (upload.status) {
            UploadStatus.FAILED -> TextButton(onClick = onRetry) { Text("Try again") }
            UploadStatus.HELD -> TextButton(onClick = onRetry, content = ScanScreenLabels.sendAnywayLabel)
            else -> Unit
        }
    }
}
