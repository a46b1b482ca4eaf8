/*
 * Keeps the fixed English text for the backup section's buttons and restore confirmation as
 * composable lambdas; those with a RowScope receiver fit the content slot of Material3 buttons,
 * while the plain ones suit title or body slots.
 */
package com.vallevik.billscanner.ui.archive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backupButtonLabel: @Composable RowScope.() -> Unit = { Text("Backup") }

internal val restoreButtonLabel: @Composable RowScope.() -> Unit = { Text("Restore") }

internal val restoreConfirmTitle: @Composable () -> Unit = { Text("Restore from backup?") }

/**
 * Any change to restore's scope should be reflected here, since this text tells the user what
 * restore replaces.
 */
internal val restoreConfirmText: @Composable () -> Unit = { Text("All bills, items, corrections and exports on this phone are replaced by the backup's contents. Settings, sign-in and anything already sent to the server are untouched.") }

internal val restoreConfirmButtonLabel: @Composable RowScope.() -> Unit = { Text("Restore") }

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
