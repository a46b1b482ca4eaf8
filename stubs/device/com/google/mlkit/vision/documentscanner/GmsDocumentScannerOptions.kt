/* Stand-in for ML Kit's GmsDocumentScannerOptions (see GmsDocumentScanning.kt). */
package com.google.mlkit.vision.documentscanner

/** How the scanner runs; the stand-in honours the page limit and returns JPEG pages. */
class GmsDocumentScannerOptions private constructor(
    val galleryImportAllowed: Boolean,
    val pageLimit: Int,
    val resultFormats: List<Int>,
    val scannerMode: Int,
) {
    class Builder {
        private var galleryImportAllowed = false
        private var pageLimit = Int.MAX_VALUE
        private var resultFormats = listOf(RESULT_FORMAT_JPEG)
        private var scannerMode = SCANNER_MODE_FULL

        /**
         * The scanner here puts only the page limit into its intent, while ML Kit's gallery import
         * option lets the user add pages from saved photos.
         */
        fun setGalleryImportAllowed(allowed: Boolean) = apply { galleryImportAllowed = allowed }
        fun setPageLimit(limit: Int) = apply { pageLimit = limit }
        fun setResultFormats(format: Int, vararg more: Int) = apply { resultFormats = listOf(format) + more.toList() }
        fun setScannerMode(mode: Int) = apply { scannerMode = mode }
        fun build() = GmsDocumentScannerOptions(galleryImportAllowed, pageLimit, resultFormats, scannerMode)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val SCANNER_MODE_FULL = 1
    }
}
