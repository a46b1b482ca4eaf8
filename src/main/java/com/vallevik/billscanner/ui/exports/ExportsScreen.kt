/*
 * Lists the files that the Downloads helper returns and lets the user open each one or share it
 * with another app. The list is read once on the IO dispatcher when the screen enters. A null list
 * means it is still loading, so the empty-state text waits for a real empty result. Tapping a row
 * sends the file with ACTION_VIEW and the share icon sends it with ACTION_SEND, both through
 * open(). Any text that open() returns goes into message, which shows once in a snackbar and is
 * then cleared.
 */
package com.vallevik.billscanner.ui.exports

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vallevik.billscanner.AppLog
import com.vallevik.billscanner.data.files.Downloads
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The files exported to Downloads/ScanDesk (Excel exports and backups), to open or share. */
@Composable
fun ExportsScreen(onBack: () -> Unit) {
    val downloads = appContainer().downloads
    val context = LocalContext.current
    // Null until listed, which tells "not read yet" apart from "no files".
    var files by remember { mutableStateOf<List<File>?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so this runs once per entry into the screen. The list is not refreshed while
    // the screen stays open.
    LaunchedEffect(Unit) { files = withContext(Dispatchers.IO) { downloads.list() } }
    val snackbarHostState = remember { SnackbarHostState() }
    // Clearing message after the snackbar lets the same text show again if the next open fails the
    // same way.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            message = null
        }
    }

    Scaffold(topBar = { BackTopBar("Exports", onBack) }, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        val shown = files
        Box(Modifier.fillMaxSize().padding(padding)) {
            // While the list loads, neither this text nor any rows show.
            if (shown != null && shown.isEmpty()) {
                Text("No exports yet. Export bills to Excel from the local archive.", Modifier.align(Alignment.Center).padding(16.dp))
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by path keeps each row's state tied to its file when the list changes.
                items(shown.orEmpty(), key = { it.path }) { file ->
                    Row(
                        Modifier.fillMaxWidth().clickable { message = open(context, downloads, file, Intent.ACTION_VIEW) }.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(file.name)
                            // The size is rounded up to whole KB: 1 byte gives 1 KB, 1024 bytes
                            // give 1 KB, 1025 bytes give 2 KB, and an empty file gives 0 KB.
                            Text(
                                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(file.lastModified())) +
                                    " · ${(file.length() + 1023) / 1024} KB",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        IconButton(onClick = { message = open(context, downloads, file, Intent.ACTION_SEND) }) {
                            Icon(Icons.Filled.Share, contentDescription = "Share ${file.name}")
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/** Hands [file] to another app to view or to send; returns a message when none can. */
private fun open(context: Context, downloads: Downloads, file: File, action: String): String? {
    // The read-grant flag lets the receiving app read this URI for as long as it handles the
    // intent.
    val uri = downloads.uri(file)
    // Any file that is not .xlsx is sent as a zip.
    val type = if (file.extension == "xlsx") XLSX else "application/zip"
    val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A send carries the file as EXTRA_STREAM with only a type set, while a view carries it as the
    // intent's data.
    if (action == Intent.ACTION_SEND) intent.setType(type).putExtra(Intent.EXTRA_STREAM, uri) else intent.setDataAndType(uri, type)
    return try {
        // The chooser is titled with the file name. A null return means nothing is shown in the
        // snackbar.
        context.startActivity(Intent.createChooser(intent, file.name))
        null
    } catch (e: ActivityNotFoundException) {
        AppLog.w("Exports", "No app for ${file.name}", e)
        "No app on this phone can open ${file.name}"
    }
}

/**
 * The MIME type for an Excel .xlsx workbook.
 */
private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
