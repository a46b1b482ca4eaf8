@file:JvmName("CommonKt")

package com.vallevik.billscanner.ui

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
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
    // With the default empty actions, the trailing edge shows nothing.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // AutoMirrored flips the arrow in right-to-left layouts; the description gives
                // screen readers a label.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        },
        actions = actions,
    )
}

/** A small coloured chip describing a bill's processing status. */
@Composable
fun StatusChip(status: BillStatus) {
    // An exhaustive when over BillStatus, so a new status fails to compile until it gets a colour
    // pair here.
    val (container, content) = when (status) {
        BillStatus.DONE -> appColors.green.let { it.container to it.content }
        BillStatus.FAILED -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        BillStatus.NEEDS_REVIEW -> appColors.amber.let { it.container to it.content }
        BillStatus.PROCESSING -> MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
        BillStatus.PENDING -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(shape = RoundedCornerShape(8.dp), color = container, contentColor = content) {
        // The label comes from the enum name with underscores as spaces, e.g. NEEDS_REVIEW shows
        // as "NEEDS REVIEW", so renaming an entry changes the visible text.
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
    // Same shape, padding and text style as StatusChip, using the amber pair that StatusChip also
    // gives NEEDS_REVIEW.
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
