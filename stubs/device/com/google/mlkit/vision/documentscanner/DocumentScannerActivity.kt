/*
 * Stand-in for the scanner screen of ML Kit's document scanner (see GmsDocumentScanning.kt). There
 * is no camera here: each run "scans" one page, a printed receipt drawn on a white page, different
 * every time, saved as a JPEG and returned as the activity's result.
 */
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

class DocumentScannerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val limit = intent.getIntExtra(EXTRA_PAGE_LIMIT, 1).coerceAtLeast(1)
        val pages = ArrayList<Uri>()
        repeat(minOf(limit, 1)) { pages += Uri.fromFile(scanPage()) }
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_PAGES, pages))
        finish()
    }

    /** Draws a receipt page (A4 at 150 dpi) and stores it in the cache, as the scanner does. */
    private fun scanPage(): File {
        val number = counter.incrementAndGet()
        val random = Random(System.nanoTime())
        val bitmap = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 44f }
        val bold = Paint(paint).apply { typeface = Typeface.DEFAULT_BOLD; textSize = 60f }
        var y = 160f
        canvas.drawText("CORNER STORE ${random.nextInt(10, 99)}", 120f, y, bold)
        y += 80f
        canvas.drawText("Receipt no. ${1000 + number}-${random.nextInt(1000, 9999)}", 120f, y, paint)
        y += 100f
        var total = 0
        repeat(random.nextInt(3, 9)) { line ->
            val cents = random.nextInt(100, 5000)
            total += cents
            canvas.drawText("Item ${line + 1}", 120f, y, paint)
            canvas.drawText("%d.%02d".format(cents / 100, cents % 100), 900f, y, paint)
            y += 70f
        }
        canvas.drawLine(120f, y - 30f, 1120f, y - 30f, paint)
        y += 40f
        canvas.drawText("TOTAL", 120f, y, bold)
        canvas.drawText("%d.%02d".format(total / 100, total % 100), 860f, y, bold)
        val dir = File(cacheDir, "mlkit_docscan").apply { mkdirs() }
        val file = File(dir, "scan_${System.currentTimeMillis()}_$number.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        bitmap.recycle()
        return file
    }

    companion object {
        const val EXTRA_PAGE_LIMIT = "com.google.mlkit.vision.documentscanner.PAGE_LIMIT"
        const val EXTRA_PAGES = "com.google.mlkit.vision.documentscanner.PAGES"
        private val counter = AtomicInteger()
    }
}
