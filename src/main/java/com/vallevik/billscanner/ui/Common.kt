/*
 * Shared Compose pieces for screens: a lookup of the app container from the application context, a
 * top bar with a back arrow, two small rounded chips, and a helper that runs a step that writes
 * into Downloads behind the storage permission. The chips take their background and foreground
 * colour pair either from the app's own palette or from the Material colour scheme. The permission
 * helper keeps the pending step in remembered state so that the permission result callback can run
 * it later.
 */
package com.vallevik.billscanner.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.vallevik.billscanner.AppContainer
import com.vallevik.billscanner.BillScannerApp
import com.vallevik.billscanner.R
import com.vallevik.billscanner.data.db.BillStatus
import com.vallevik.billscanner.ui.theme.appColors

/** The app container, fetched from the application context. */
@Composable
@ReadOnlyComposable
fun appContainer(): AppContainer = (LocalContext.current.applicationContext as BillScannerApp).container

/**
 * Standard sub-screen top bar: a back arrow on the leading edge plus optional [actions] on
 * the trailing edge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        },
        actions = actions,
    )
}

/** A small coloured chip describing a bill's processing status. */
@Composable
fun StatusChip(status: BillStatus) {
    // Each status maps to a background and foreground pair: DONE and NEEDS_REVIEW use the app
    // palette, and the other statuses use the Material scheme.
    val (container, content) = when (status) {
        BillStatus.DONE -> appColors.green.let { it.container to it.content }
        BillStatus.FAILED -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        BillStatus.NEEDS_REVIEW -> appColors.amber.let { it.container to it.content }
        BillStatus.PROCESSING -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        BillStatus.PENDING -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(shape = RoundedCornerShape(8.dp), color = container, contentColor = content) {
        // Only underscores are replaced and the case is kept, so NEEDS_REVIEW shows as "NEEDS
        // REVIEW".
        Text(
            text = status.name.replace('_', ' '),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Marks a bill as a likely duplicate. */
@Composable
fun DuplicateChip() {
    // Same shape, padding and text style as StatusChip, with the amber pair that NEEDS_REVIEW
    // uses, so the two chips match when shown side by side.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = appColors.amber.container,
        contentColor = appColors.amber.content,
    ) {
        Text(
            text = stringResource(R.string.duplicate),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Runs a step that writes into Downloads once the app may: on Android 8 and 9 that takes the
 * storage permission, asked for first; a refusal leaves the step undone.
 */
@Composable
fun rememberDownloadsAccess(): (then: () -> Unit) -> Unit {
    val context = LocalContext.current
    // Holds the step while the permission dialog is open; remember keeps it across recompositions
    // so the result callback can reach it.
    var waiting by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Runs the pending step only if permission was granted, then clears it in either case, so a
    // refusal drops the step and a later grant never reruns an old one.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) waiting?.invoke()
        waiting = null
    }
    // From Android 10 (Q) on, the step runs without asking. Below that, it runs at once only if
    // the permission is already held.
    return { then ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            then()
        } else {
            // Stored before launching so the callback finds it; a second call made before the
            // result arrives replaces the first step.
            waiting = then
            ask.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }
}
