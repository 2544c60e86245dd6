/*
 * Serves a test folder as a documents provider whose document ids are file paths. query returns
 * either the document itself or, for a children uri, the folder's files sorted, with id, name,
 * MIME type and size. openFile opens the path, and call handles only deleteDocument, deleting the
 * path recursively.
 */
package com.dorrotec.khdays358

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

/**
 * A documents provider over a folder of the test's, standing in for the one a user picks from: the
 * document id is the file's path. A plain provider, since Robolectric's resolver calls the query
 * form that DocumentsProvider refuses.
 */
class FolderProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val file = File(DocumentsContract.getDocumentId(uri))
        // listFiles returns null for a plain file, and orEmpty turns that into no rows.
        val files = if (uri.lastPathSegment == "children") file.listFiles().orEmpty().sorted() else listOf(file)
        // Without a projection the cursor has all four columns in COLUMNS.
        return MatrixCursor(projection ?: COLUMNS).apply {
            for (each in files) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, each.path)
                .add(Document.COLUMN_DISPLAY_NAME, each.name)
                .add(Document.COLUMN_MIME_TYPE, if (each.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
                .add(Document.COLUMN_SIZE, each.length())
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /** DocumentsContract.deleteDocument arrives here. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method fails the check with IllegalStateException, which fails the test.
        check(method == "android:deleteDocument")
        @Suppress("DEPRECATION")
        val uri = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        // A delete that does not fully succeed fails the check too, so a test cannot pass over a
        // folder that was not removed.
        check(File(DocumentsContract.getDocumentId(uri)).deleteRecursively())
        return null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.dorrotec.khdays358.test.documents"
        private val COLUMNS = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE)

        fun install() {
            Robolectric.setupContentProvider(FolderProvider::class.java, AUTHORITY)
        }
    }
}
