package com.vallevik.billscanner.data.files

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

/**
 * The files the app leaves where the user finds them: Downloads/ScanDesk (Excel exports and
 * backups). Other apps open or receive them through the app's file provider.
 */
class Downloads(private val context: Context) {

    val dir: File
        get() = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")

    /** A new file named [base] plus [extension] in the folder; a number is added when the name is taken. */
    fun newFile(base: String, extension: String): File {
        val folder = dir.apply { mkdirs() }
        var file = File(folder, "$base.$extension")
        var n = 2
        while (file.exists()) file = File(folder, "$base-${n++}.$extension")
        return file
    }

    /** The folder's files, newest first. */
    fun list(): List<File> =
        dir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }.orEmpty()

    /** A content address other apps may read, for opening or sharing [file]. */
    fun uri(file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.downloads", file)

    companion object {
        const val FOLDER = "ScanDesk"
    }
}
