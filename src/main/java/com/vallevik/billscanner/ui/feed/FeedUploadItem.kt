package com.vallevik.billscanner.ui.feed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * A scan still held locally, rendered as a framed row in the feed grid. The effect is keyed on
 * the upload id, so it restarts only when the row shows a different upload.
 */
@Composable
internal fun FeedUploadItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<PendingUpload>,
    vm: FeedViewModel,
) {
    // index must lie within items; an out-of-range index throws IndexOutOfBoundsException instead
    // of skipping the row.
    val upload = items[index]
    LaunchedEffect(upload.uploadId) { pendingUploadEffect(upload) }
    FramedRow { PendingUploadContent(upload, vm)() }
}
