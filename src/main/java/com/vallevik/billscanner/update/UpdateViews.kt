/*
 * Turns an UpdateState into the dismissable update stripe and the update-required gate. describe
 * gives an info and a sentence only for Available, Downloading, Installing and Failed, and null
 * with empty text for every other state. Both composables read that pair and offer buttons that
 * call Updater.install, with a progress bar in place of the button while the update downloads or
 * installs.
 */
package com.vallevik.billscanner.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** "0.3.12 (42)", or just the code when the server gave no name. */
private fun UpdateInfo.label() = versionName?.let { "$it ($versionCode)" } ?: versionCode.toString()

/** What the update is doing, in words, with the info it concerns. */
private fun UpdateState.describe(): Pair<UpdateInfo?, String> = when (this) {
    is UpdateState.Available -> info to "Version ${info.label()} is available"
    is UpdateState.Downloading -> info to "Downloading version ${info.label()}…"
    is UpdateState.Installing -> info to "Installing version ${info.label()}…"
    is UpdateState.Failed -> info to "The update failed: $reason"
    else -> null to ""
}

/** The dismissable "update available" stripe below the content, with install and its progress. */
@Composable
fun UpdateFooter(state: UpdateState, updater: Updater, onDismiss: () -> Unit) {
    // For example, Downloading with no version name and code 42 gives "Downloading version 42…".
    val (info, text) = state.describe()
    // Idle, Checking, UpToDate and a failed check (Failed with null info) carry no info, so no
    // stripe is drawn.
    if (info == null) return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Buttons appear only where the user can act; while downloading or installing only
                // the progress bar shows, and the stripe can't be dismissed.
                if (state is UpdateState.Available || state is UpdateState.Failed) {
                    TextButton(onClick = onDismiss) { Text("Not now") }
                    TextButton(onClick = updater::install) { Text(if (state is UpdateState.Failed) "Try again" else "Update") }
                }
            }
            if (state is UpdateState.Downloading || state is UpdateState.Installing) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    }
}

/** The non-dismissable gate shown while this build is below the minimum the server supports. */
@Composable
fun UpdateRequiredScreen(state: UpdateState, updater: Updater) {
    val (info, text) = state.describe()
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Update required", style = MaterialTheme.typography.headlineSmall)
            Text(
                "This version of RisiWork is no longer supported. Install the update to go on.",
                textAlign = TextAlign.Center,
            )
            // The gate always shows its headline; the status line appears only for states that
            // carry an update.
            if (info != null) Text(text, textAlign = TextAlign.Center)
            // The else branch covers Idle, Checking, UpToDate and Available; Updater.install acts
            // only on Available or a Failed that carries info, and returns at once otherwise.
            when (state) {
                is UpdateState.Downloading, is UpdateState.Installing -> LinearProgressIndicator(Modifier.fillMaxWidth())
                is UpdateState.Failed -> Button(onClick = updater::install) { Text("Try again") }
                else -> Button(onClick = updater::install) { Text("Update") }
            }
        }
    }
}
