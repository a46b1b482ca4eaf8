/* Stand-in for ML Kit's GmsDocumentScanningResult (see GmsDocumentScanning.kt). */
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

/** The scanner's answer: the scanned pages, each as an image URI. */
class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page internal constructor(val imageUri: Uri)

    companion object {
        /** Reads the scanner activity's result intent; null when it carries no scan. */
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            @Suppress("DEPRECATION")
            val uris = intent?.getParcelableArrayListExtra<Uri>(DocumentScannerActivity.EXTRA_PAGES) ?: return null
            return GmsDocumentScanningResult(uris.map(::Page))
        }
    }
}
