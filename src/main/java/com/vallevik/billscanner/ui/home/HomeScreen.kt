package com.vallevik.billscanner.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** The start screen once signed in: one tile for each part of the app. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onFeed: () -> Unit,
    onAsk: () -> Unit,
    onCosts: () -> Unit,
    onReports: () -> Unit,
    onSettings: () -> Unit,
    onPeople: () -> Unit,
) {
    Scaffold(topBar = { TopAppBar(title = { Text("RisiWork") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HomeTile("Bills", "Scan, check and approve bills", Icons.AutoMirrored.Filled.ReceiptLong, onFeed)
            HomeTile("Ask", "Ask about your bills", Icons.Filled.QuestionAnswer, onAsk)
            HomeTile("People", "Staff, departments and projects", Icons.Filled.Groups, onPeople)
            HomeTile("Costs", "Where the money goes", Icons.Filled.Payments, onCosts)
            HomeTile("Reports", "Summaries for the company", Icons.Filled.BarChart, onReports)
            HomeTile("Settings", "Server, company and this phone", Icons.Filled.Settings, onSettings)
        }
    }
}

/** One tappable tile: icon, title and a line saying what lies behind it. */
@Composable
private fun HomeTile(title: String, line: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative: the title says what the tile opens.
            Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(
                    line,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
