/*
 * Bundles everything launchScanner needs into a no-argument action. A caller can then start the
 * document scanner without passing the activity, scope, scanner, result launcher, view model and
 * opened-at state each time.
 */
package com.vallevik.billscanner.ui.scan

import android.app.Activity

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableLongState

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner

import kotlinx.coroutines.CoroutineScope

private class LaunchScannerAction(
    private val activity: Activity?,
    private val scope: CoroutineScope,
    private val scanner: GmsDocumentScanner,
    private val scanLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val vm: ScanViewModel,
    private val scannerOpenedAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // The nullable activity is passed on without a check.
        launchScanner(activity, scope, scanner, scanLauncher, vm, scannerOpenedAt)
    }
}
