/*
 * Renders one row of a lazy upload list. The upload at the given index gets a one-time "card
 * visible" trace and is converted to a pending card. Its retry and discard actions go to the view
 * model by upload id.
 */
package com.vallevik.billscanner.ui.scan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.data.db.UploadEntity
import com.vallevik.billscanner.data.upload.uploadKey
import com.vallevik.billscanner.ui.feed.PendingUploadCard
import com.vallevik.billscanner.ui.feed.toPending

private class ScanUploadItem(
    private val items: List<UploadEntity>,
    private val vm: ScanViewModel,
    private val readingWords: State<Map<String, String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val entity = items[index]
        // Stamp once when the card composes, keyed on the upload id.
        LaunchedEffect(entity.id) {
            ScanTrace.markOnce(uploadKey(entity.id), "card visible")
        }
        // Reading word of the card's document, if it has one.
        val upload = entity.toPending()
        PendingUploadCard(
            pending = upload,
            onRetry = { vm.retryUpload(entity.id) },
            onDiscard = { vm.discardUpload(entity.id) },
            liveWord =
                upload.documentId?.let { readingWords.value[it] },
        )
    }
}
