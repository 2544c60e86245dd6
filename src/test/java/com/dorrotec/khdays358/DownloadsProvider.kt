/*
 * Stands in for MediaStore's Downloads collection in tests. insert adds an Entry backed by a
 * numbered file in a temporary folder and returns a uri whose id is the entry's index; query looks
 * ids up by name and relative path, and openFile opens the file behind an id. The entries live in
 * the companion, so install clears them and makes a new folder before registering under
 * MediaStore's authority.
 */
package com.dorrotec.khdays358

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric

/** MediaStore's Downloads collection, which belongs to Android: entries by name and folder, each a file. */
class DownloadsProvider : ContentProvider() {
    class Entry(val name: String, val folder: String, val file: File)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor = MatrixCursor(arrayOf(MediaStore.Downloads._ID)).apply {
        // selectionArgs must hold the name and then the folder; each matching index becomes a row,
        // so duplicate entries give several ids.
        entries.forEachIndexed { id, it ->
            if (it.name == selectionArgs!![0] && it.folder == selectionArgs[1]) addRow(arrayOf(id.toLong()))
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        // The backing file is named after the index, e.g. the third insert is stored in a file
        // named 2 and gets id 2.
        entries += Entry(name, values.getAsString(MediaStore.Downloads.RELATIVE_PATH), File(folder, "${entries.size}"))
        return ContentUris.withAppendedId(uri, entries.size - 1L)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(entries[ContentUris.parseId(uri).toInt()].file, ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    /**
     * Deletes and updates are accepted and do nothing.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        val entries = ArrayList<Entry>()
        private lateinit var folder: File

        fun install() {
            entries.clear()
            folder = Files.createTempDirectory("downloads").toFile()
            Robolectric.setupContentProvider(DownloadsProvider::class.java, MediaStore.AUTHORITY)
        }
    }
}
