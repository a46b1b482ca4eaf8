package com.vallevik.billscanner.ui.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vallevik.billscanner.ui.appContainer

/**
 * Lists the companies the user belongs to; choosing one makes it the company to work in and goes
 * home.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyPickerScreen(onHome: () -> Unit, onSettings: () -> Unit) {
    val container = appContainer()
    val model: ServerViewModel = viewModel { ServerViewModel(container.aoa, container.serverSettings) }
    val state by model.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Choose a company") },
                actions = {
                    IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, contentDescription = "Settings") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                state.companies.isNotEmpty() -> LazyColumn {
                    items(state.companies, key = { it.id }) { company ->
                        ListItem(
                            headlineContent = { Text(company.name.ifBlank { company.id }) },
                            supportingContent = company.role?.let { role -> { Text(role) } },
                            modifier = Modifier.clickable {
                                model.choose(company)
                                onHome()
                            },
                        )
                        HorizontalDivider()
                    }
                }
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                else -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(state.error ?: "You are not a member of any company yet.", style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = model::check) { Text("Try again") }
                }
            }
        }
    }
}
