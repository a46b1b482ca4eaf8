/*
 * Stand-in for Android's PDF engine (pdfium behind android.graphics.pdf.PdfRenderer), which
 * Robolectric does not have: a shadow of android.graphics.pdf.PdfProcessor, the class PdfRenderer
 * delegates to on SDK 35. It reads plain PDF files (page tree, MediaBox, content streams, raw or
 * FlateDecode) and draws their text, rectangles and lines into the bitmap. Install it with
 * @Config(shadows = [PdfRendererStandIn::class, ParcelFileDescriptorStandIn::class]).
 */
package com.vallevik.billscanner.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.Inflater
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.io.RandomAccessFile

@Implements(className = "android.graphics.pdf.PdfProcessor", minSdk = 35, isInAndroidSdk = false)
class PdfRendererStandIn {
    private class Page(val width: Float, val height: Float, val content: String)

    private var pages: List<Page> = emptyList()

    @Implementation
    fun __constructor__() = Unit

    /**
     * The load parameters are never read, so a password given in them goes unused, unlike
     * Android's PdfRenderer, which opens protected files with it; parse also finds only objects
     * written out plainly, so pages kept in object streams or compressed cross-reference streams,
     * which pdfium reads, make this throw.
     */
    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        pages = parse(String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1))
        if (pages.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation fun getNumPages(): Int = pages.size
    /**
     * Width and height come from the MediaBox alone; /CropBox and /Rotate are not looked at, while
     * pdfium honours both, so on the device a page rotated by 90 degrees reports its sides
     * swapped.
     */
    @Implementation fun getPageWidth(index: Int): Int = pages[index].width.toInt()
    @Implementation fun getPageHeight(index: Int): Int = pages[index].height.toInt()
    /**
     * Both page hooks have empty bodies because every page is parsed up front in create; on the
     * device these hold and free the page in the native document.
     */
    @Implementation fun retainPage(index: Int) = Unit
    @Implementation fun releasePage(index: Int) = Unit
    @Implementation fun ensurePdfDestroyed() { pages = emptyList() }

    /**
     * RenderParams and forPrint are ignored, so the render mode changes nothing here, whereas
     * PdfRenderer renders differently for print than for display.
     */
    @Implementation
    fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrint: Boolean) {
        val page = pages[index]
        // PDF space (points, y up) to page space (points, y down), then to the bitmap.
        val toDevice = Matrix().apply { setValues(floatArrayOf(1f, 0f, 0f, 0f, -1f, page.height, 0f, 0f, 1f)) }
        toDevice.postConcat(transform ?: Matrix().apply { setScale(bitmap.width / page.width, bitmap.height / page.height) })
        val canvas = Canvas(bitmap)
        clip?.let { canvas.clipRect(it) }
        draw(page.content, canvas, toDevice)
    }

    /** Runs the content stream's text and path operators. */
    private fun draw(content: String, canvas: Canvas, toDevice: Matrix) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.STROKE }
        val stack = ArrayDeque<Matrix>()
        var ctm = Matrix()
        var line = Matrix()
        var text = Matrix()
        var fontSize = 12f
        var leading = 0f
        val path = android.graphics.Path()
        val operands = mutableListOf<Any>()
        fun num(i: Int) = (operands[i] as Number).toFloat()
        fun device(m: Matrix) = Matrix(m).apply { postConcat(ctm); postConcat(toDevice) }
        fun moveLine(tx: Float, ty: Float) { line = Matrix(line).apply { preTranslate(tx, ty) }; text = Matrix(line) }
        fun show(s: String) {
            val m = device(text)
            val pts = floatArrayOf(0f, 0f, 0f, fontSize)
            m.mapPoints(pts)
            val size = kotlin.math.hypot(pts[2] - pts[0], pts[3] - pts[1])
            fill.textSize = size.coerceAtLeast(1f)
            canvas.drawText(s, pts[0], pts[1], fill)
            text = Matrix(text).apply { preTranslate(fill.measureText(s) / size * fontSize, 0f) }
        }
        fun devicePath(): android.graphics.Path = android.graphics.Path(path).apply { transform(device(Matrix())) }
        for (token in tokens(content)) {
            if (token !is Op) { operands += token; continue }
            when (token.name) {
                "q" -> stack.addLast(Matrix(ctm))
                "Q" -> ctm = stack.removeLastOrNull() ?: Matrix()
                "cm" -> ctm = Matrix().apply { setValues(floatArrayOf(num(0), num(2), num(4), num(1), num(3), num(5), 0f, 0f, 1f)); postConcat(ctm) }
                "BT" -> { line = Matrix(); text = Matrix() }
                "Tf" -> fontSize = num(1)
                "TL" -> leading = num(0)
                "Td" -> moveLine(num(0), num(1))
                "TD" -> { leading = -num(1); moveLine(num(0), num(1)) }
                "T*" -> moveLine(0f, -leading)
                "Tm" -> { line = Matrix().apply { setValues(floatArrayOf(num(0), num(2), num(4), num(1), num(3), num(5), 0f, 0f, 1f)) }; text = Matrix(line) }
                "Tj" -> show(operands[0] as String)
                "'" -> { moveLine(0f, -leading); show(operands[0] as String) }
                "\"" -> { moveLine(0f, -leading); show(operands[2] as String) }
                "TJ" -> (operands[0] as List<*>).forEach { part ->
                    if (part is String) show(part)
                    else text = Matrix(text).apply { preTranslate(-(part as Number).toFloat() / 1000f * fontSize, 0f) }
                }
                "g" -> fill.color = gray(num(0))
                "G" -> stroke.color = gray(num(0))
                "rg" -> fill.color = rgb(num(0), num(1), num(2))
                "RG" -> stroke.color = rgb(num(0), num(1), num(2))
                "w" -> stroke.strokeWidth = num(0) * toDevice.mapRadius(1f)
                "m" -> path.moveTo(num(0), num(1))
                "l" -> path.lineTo(num(0), num(1))
                "h" -> path.close()
                "re" -> path.addRect(num(0), num(1), num(0) + num(2), num(1) + num(3), android.graphics.Path.Direction.CW)
                "f", "F", "f*" -> { canvas.drawPath(devicePath(), fill); path.reset() }
                "S", "s" -> { canvas.drawPath(devicePath(), stroke); path.reset() }
                "B", "B*", "b", "b*" -> { val p = devicePath(); canvas.drawPath(p, fill); canvas.drawPath(p, stroke); path.reset() }
                "n" -> path.reset()
            }
            operands.clear()
        }
    }

    private class Op(val name: String)

    /** Numbers, strings, names, arrays and operators of a content stream. */
    private fun tokens(s: String): List<Any> {
        val out = mutableListOf<Any>()
        val arrays = ArrayDeque<MutableList<Any>>()
        fun emit(t: Any) = (arrays.lastOrNull() ?: out).add(t)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.isWhitespace() -> i++
                c == '%' -> while (i < s.length && s[i] != '\n' && s[i] != '\r') i++
                c == '[' -> { arrays.addLast(mutableListOf()); i++ }
                c == ']' -> { emit(arrays.removeLast()); i++ }
                c == '(' -> {
                    val sb = StringBuilder()
                    var depth = 1
                    i++
                    while (i < s.length && depth > 0) {
                        val ch = s[i++]
                        when {
                            ch == '\\' && i < s.length -> {
                                val e = s[i++]
                                sb.append(when (e) { 'n' -> '\n'; 'r' -> '\r'; 't' -> '\t'; else -> e })
                            }
                            ch == '(' -> { depth++; sb.append(ch) }
                            ch == ')' -> { depth--; if (depth > 0) sb.append(ch) }
                            else -> sb.append(ch)
                        }
                    }
                    emit(sb.toString())
                }
                c == '<' && s.getOrNull(i + 1) != '<' -> {
                    val end = s.indexOf('>', i)
                    val hex = s.substring(i + 1, end).filter { !it.isWhitespace() }
                    emit(hex.chunked(2).map { it.padEnd(2, '0').toInt(16).toChar() }.joinToString(""))
                    i = end + 1
                }
                c == '/' -> { val start = i++; while (i < s.length && !delimiter(s[i])) i++; emit(s.substring(start, i)) }
                else -> {
                    val start = i
                    i++
                    while (i < s.length && !delimiter(s[i])) i++
                    val word = s.substring(start, maxOf(i, start + 1))
                    emit(word.toFloatOrNull() ?: Op(word))
                }
            }
        }
        return out
    }

    private fun delimiter(c: Char) = c.isWhitespace() || c in "()<>[]{}/%"

    private fun gray(v: Float) = (v * 255).toInt().let { Color.rgb(it, it, it) }
    private fun rgb(r: Float, g: Float, b: Float) = Color.rgb((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())

    /** The pages in page-tree order, with inherited MediaBox and their content streams joined. */
    private fun parse(pdf: String): List<Page> {
        if (!pdf.startsWith("%PDF-")) return emptyList()
        val objects = Regex("""(\d+)\s+\d+\s+obj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL)
            .findAll(pdf).associate { it.groupValues[1].toInt() to it.groupValues[2] }
        fun dict(obj: String) = obj.substringBefore("stream")
        fun refs(value: String) = Regex("""(\d+)\s+\d+\s+R""").findAll(value).map { it.groupValues[1].toInt() }.toList()
        fun box(obj: String) = Regex("""/MediaBox\s*\[([^\]]*)]""").find(dict(obj))
            ?.groupValues?.get(1)?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 4 }
        fun stream(num: Int): String {
            val obj = objects[num] ?: return ""
            val body = Regex("""stream\r?\n(.*?)\r?\n?endstream""", RegexOption.DOT_MATCHES_ALL).find(obj)?.groupValues?.get(1) ?: return ""
            if (!dict(obj).contains("/FlateDecode")) return body
            val inflater = Inflater().apply { setInput(body.toByteArray(Charsets.ISO_8859_1)) }
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, n)
            }
            return out.toString(Charsets.ISO_8859_1.name())
        }
        val pages = mutableListOf<Page>()
        fun walk(num: Int, inherited: List<Float>?, seen: MutableSet<Int>) {
            val obj = objects[num] ?: return
            if (!seen.add(num)) return
            val d = dict(obj)
            val mediaBox = box(obj) ?: inherited
            if (Regex("""/Type\s*/Pages\b""").containsMatchIn(d)) {
                Regex("""/Kids\s*\[([^\]]*)]""").find(d)?.let { kids -> refs(kids.groupValues[1]).forEach { walk(it, mediaBox, seen) } }
            } else if (Regex("""/Type\s*/Page\b""").containsMatchIn(d)) {
                val (x0, y0, x1, y1) = mediaBox ?: listOf(0f, 0f, 612f, 792f)
                val contents = Regex("""/Contents\s*(\[[^\]]*]|\d+\s+\d+\s+R)""").find(d)?.groupValues?.get(1).orEmpty()
                pages += Page(x1 - x0, y1 - y0, refs(contents).joinToString("\n") { stream(it) })
            }
        }
        val root = objects.values.firstOrNull { Regex("""/Type\s*/Catalog\b""").containsMatchIn(dict(it)) }
        val tree = root?.let { Regex("""/Pages\s+(\d+)\s+\d+\s+R""").find(dict(it))?.groupValues?.get(1)?.toInt() }
        if (tree != null) walk(tree, null, mutableSetOf())
        return pages
    }
}

/**
 * Closing a ParcelFileDescriptor (as PdfRenderer and its caller do) fails on this host: Robolectric
 * also closes a placeholder java.io.FileDescriptor through reflection that JDK 17 refuses without
 * --add-opens (and with it, other native file-descriptor paths abort the JVM). The descriptor's
 * file is all there is to close, so this closes just that.
 */
@Implements(ParcelFileDescriptor::class)
class ParcelFileDescriptorStandIn : ShadowParcelFileDescriptor() {
    @Implementation
    public override fun close() {
        val file = ShadowParcelFileDescriptor::class.java.getDeclaredField("file").apply { isAccessible = true }
        (file.get(this) as RandomAccessFile?)?.close()
    }
}
