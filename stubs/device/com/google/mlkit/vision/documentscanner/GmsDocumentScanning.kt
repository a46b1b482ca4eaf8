/*
 * Stand-in for ML Kit's document scanner (com.google.android.gms:play-services-mlkit-document-scanner),
 * which lives in Play services and is not on Maven Central. Only the members the app calls are here.
 * The scanner is an activity started through an IntentSender, as in the real one: it produces a real
 * page image (a printed receipt drawn on a page) and returns it through the activity result.
 */
package com.google.mlkit.vision.documentscanner

/** Entry point: hands out scanner clients. */
object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}
