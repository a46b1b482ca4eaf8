/*
 * Records a "card visible" trace mark under the key derived from the upload's id.
 */
package com.vallevik.billscanner.ui.feed

import com.vallevik.billscanner.ScanTrace
import com.vallevik.billscanner.data.upload.uploadKey

internal suspend fun markCardVisible(upload: PendingUpload) {
    ScanTrace.markOnce(
        uploadKey(upload.uploadId),
        "card visible",
    )
}
