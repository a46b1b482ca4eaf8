package com.vallevik.billscanner.ui.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * The pending-upload card emitter. Marks the card as visible once per upload
 * and wires the card's retry and discard actions to the view model.
 */
internal class PendingUploadContent(
    private val upload: PendingUpload,
    private val vm: FeedViewModel,
) {
    @Composable
    operator fun invoke() {
        // Keyed on uploadId, so the mark runs once per upload, not on every recomposition.
        LaunchedEffect(upload.uploadId) {
            markCardVisible(upload)
        }
        PendingUploadCard(
            upload,
            { vm.retryUpload(upload) },
            { vm.discardUpload(upload) },
        )
    }
}
