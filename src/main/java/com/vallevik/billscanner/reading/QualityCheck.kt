package com.vallevik.billscanner.reading

import android.graphics.BitmapFactory
import java.io.File

/**
 * The phone's own look at a page before it is sent: size, brightness and sharpness. It cannot tell
 * whether the server will read the bill, only whether the picture is plainly poor.
 */
object QualityCheck {
    /** A shorter side below this leaves receipt print a few pixels high. */
    const val MIN_SIDE = 600
    /** Mean brightness (0-255) below which the page is too dark. */
    const val MIN_BRIGHTNESS = 70.0
    /** Variance of the Laplacian below which no edge is sharp: the page is blurred (or empty). */
    const val MIN_SHARPNESS = 40.0
    /** The check looks at a copy about this wide, which is enough and keeps it quick. */
    private const val SAMPLE_SIDE = 800

    fun check(file: File): Quality {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(file, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) return Quality(listOf(Problem.UNREADABLE))

        var sample = 1
        while (maxOf(width, height) / (sample * 2) >= SAMPLE_SIDE) sample *= 2
        val bitmap = decode(file, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return Quality(listOf(Problem.UNREADABLE))
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        bitmap.recycle()
        val luma = DoubleArray(pixels.size) { i ->
            val p = pixels[i]
            0.299 * (p shr 16 and 0xff) + 0.587 * (p shr 8 and 0xff) + 0.114 * (p and 0xff)
        }

        val problems = mutableListOf<Problem>()
        if (minOf(width, height) < MIN_SIDE) problems += Problem.TOO_SMALL
        if (luma.average() < MIN_BRIGHTNESS) problems += Problem.TOO_DARK
        if (sharpness(luma, w, h) < MIN_SHARPNESS) problems += Problem.BLURRED
        return Quality(problems)
    }

    // Read through a stream: decodeFile decodes from a raw file descriptor, which the JVM host
    // (Robolectric's native graphics) aborts on.
    private fun decode(file: File, options: BitmapFactory.Options) =
        file.inputStream().buffered().use { BitmapFactory.decodeStream(it, null, options) }

    /** Variance of the 4-neighbour Laplacian over the inner pixels. */
    private fun sharpness(luma: DoubleArray, w: Int, h: Int): Double {
        if (w < 3 || h < 3) return 0.0
        var sum = 0.0
        var sumSq = 0.0
        var n = 0
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val i = y * w + x
                val lap = luma[i - 1] + luma[i + 1] + luma[i - w] + luma[i + w] - 4 * luma[i]
                sum += lap
                sumSq += lap * lap
                n++
            }
        }
        val mean = sum / n
        return sumSq / n - mean * mean
    }
}
