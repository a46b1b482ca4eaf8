package com.vallevik.billscanner.ui.imports

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.ui.BackTopBar
import com.vallevik.billscanner.ui.appContainer
import com.vallevik.billscanner.ui.scan.ScanScreenLabels

/**
 * PDF import: every page of a picked PDF is queued into the current scan session like a scanned
 * page; Finish closes the session and opens its review ([onSession] with the session id).
 */
@Composable
fun ImportScreen(onBack: () -> Unit, onSession: (String) -> Unit) {
    val container = appContainer()
    val context = LocalContext.current.applicationContext
    val model: ImportViewModel = viewModel {
        ImportViewModel(context, container.uploads, container.scanSession, { container.aoa.session.company.value?.id })
    }
    val state by model.state.collectAsStateWithLifecycle()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A cancelled pick changes nothing.
        if (uri != null) model.import(uri)
    }

    Scaffold(topBar = { BackTopBar("Import a PDF", onBack) }) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Each page of the PDF is queued as a page of this scan session.",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(
                onClick = { picker.launch(arrayOf("application/pdf")) },
                enabled = !state.working,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                content = ScanScreenLabels.importPdfLabel,
            )
            if (state.working) {
                CircularProgressIndicator()
                state.progress?.let { Text(it) }
            }
            if (state.queued > 0) Text("${state.queued} page(s) queued to send")
            if (state.held > 0) Text("${state.held} page(s) may be hard to read and wait for you in the session")
            if (state.already > 0) Text("${state.already} page(s) were already in this session")
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (!state.working && state.queued + state.held > 0) {
                Button(
                    onClick = { onSession(model.finish()) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    content = ScanScreenLabels.finishLabel,
                )
            }
        }
    }
}
