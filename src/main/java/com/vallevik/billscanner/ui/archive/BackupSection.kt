package com.vallevik.billscanner.ui.archive

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Backup and restore of the archive. Restore asks for the file first, then confirms, since the
 * backup's contents replace every bill on the phone.
 */
@Composable
fun BackupSection(enabled: Boolean, onBackup: () -> Unit, onRestore: (Uri) -> Unit) {
    var picked by remember { mutableStateOf<Uri?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> picked = uri }
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onBackup, enabled = enabled, content = backupButtonLabel)
        OutlinedButton(onClick = { pick.launch(arrayOf("*/*")) }, enabled = enabled, content = restoreButtonLabel)
    }
    picked?.let { uri ->
        AlertDialog(
            onDismissRequest = { picked = null },
            title = restoreConfirmTitle,
            text = restoreConfirmText,
            confirmButton = {
                TextButton(onClick = { picked = null; onRestore(uri) }, content = restoreConfirmButtonLabel)
            },
            dismissButton = { TextButton(onClick = { picked = null }, content = cancelButtonLabel) },
        )
    }
}
