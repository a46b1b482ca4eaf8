/* Stand-in for ML Kit's GmsDocumentScanner client (see GmsDocumentScanning.kt). */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A scanner client: gives the IntentSender that opens the scanner activity. */
class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent(activity, DocumentScannerActivity::class.java)
            .putExtra(DocumentScannerActivity.EXTRA_PAGE_LIMIT, options.pageLimit)
        val pending = PendingIntent.getActivity(
            activity,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Tasks.forResult(pending.intentSender)
    }
}
