/*
 * Wraps the photo picker launcher as a no-argument action that calls launchPicker with it each
 * time it is invoked.
 */
package com.vallevik.billscanner.ui.scan

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

private class LaunchPickerAction(
    private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        launchPicker(pickLauncher)
    }
}
