package com.vallevik.billscanner.data.files

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The app's own copies of page images, under `files/images`. A page is copied in as soon as it is
 * taken, so it outlives the picker's read grant and the scanner's cache until it is sent.
 */
class ImageStore(context: Context) {
    private val resolver = context.applicationContext.contentResolver

    /** Where every stored image lives. */
    val dir: File = File(context.applicationContext.filesDir, "images")

    /** Copies the image behind [uri] into a new file of the store. */
    fun copy(uri: Uri): File {
        val type = resolver.getType(uri) ?: uri.lastPathSegment.orEmpty()
        val file = newFile(extensionOf(type))
        try {
            val input = resolver.openInputStream(uri) ?: throw IOException("Could not open $uri")
            input.use { from -> file.outputStream().use { from.copyTo(it) } }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return file
    }


    /** Removes a stored image; paths outside the store are left alone. */
    fun delete(path: String?) {
        val file = path?.let(::File) ?: return
        if (file.parentFile == dir) file.delete()
    }

    /** The MIME type to send a stored image under, from its extension. */
    fun mimeType(path: String): String = when (path.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        "heic" -> "image/heic"
        else -> "image/jpeg"
    }

    private fun newFile(extension: String): File {
        dir.mkdirs()
        return File(dir, "${UUID.randomUUID()}.$extension")
    }

    /** A MIME type (or a file name, when the provider gives no type) to a file extension. */
    private fun extensionOf(type: String): String = when {
        type.endsWith("png", ignoreCase = true) -> "png"
        type.endsWith("webp", ignoreCase = true) -> "webp"
        type.endsWith("heic", ignoreCase = true) -> "heic"
        else -> "jpg"
    }
}
