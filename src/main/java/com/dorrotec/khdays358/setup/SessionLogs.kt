package com.dorrotec.khdays358.setup

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import com.dorrotec.khdays358.R
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Session logs: copies them to Download/358-2 Days logs/ through MediaStore, where any file
 * browser can find them, and prunes old sessions from the app's own logs folder.
 * A session that ended in a crash gets Android's crash record appended before it is copied.
 */
object SessionLogs {
    private const val PREFIX = "session-"
    private const val LOG_SUFFIX = ".log"
    private const val TEXT_SUFFIX = ".txt"
    private const val KEPT_SESSIONS = 50
    private const val PUBLISHED = 3
    /**
     * Only the last 64 KiB is scanned: for a 100 KiB log the first 36 KiB is skipped, so an
     * earlier crash mark goes unseen.
     */
    private const val TAIL_BYTES = 64 * 1024L

    private const val TAG = "khdays"

    /**
     * The trailing slash matches MediaStore's stored RELATIVE_PATH form, so the equality query
     * finds earlier copies; it is trimmed for the toast.
     */
    private val DOWNLOAD_FOLDER = "${Environment.DIRECTORY_DOWNLOADS}/358-2 Days logs/"

    /** Text in a log's tail that marks a session that ended in a crash. */
    private val CRASH_MARKS = listOf("crash: signal")

    /**
     * Off the caller's thread: copies the newest log to Download if its session crashed,
     * prunes old sessions, then runs [after] on the UI thread.
     */
    fun publishThen(activity: Activity, after: () -> Unit) {
        val context = activity.applicationContext
        Thread(
            {
                try {
                    publish(context)
                } catch (e: IOException) {
                    Log.w(TAG, "session logs: not copied to Download: $e")
                } catch (e: SecurityException) {
                    Log.w(TAG, "session logs: not copied to Download: $e")
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "session logs: not copied to Download: $e")
                } finally {
                    // In finally, so after always reaches the UI thread, even when publish throws
                    // something not caught above.
                    activity.runOnUiThread(after)
                }
            },
            "session-logs",
        ).start()
    }

    /**
     * Copies the newest [PUBLISHED] logs to Download off the caller's thread, then shows a
     * toast saying whether any were copied.
     */
    fun copyNewestInBackground(context: Context) {
        val app = context.applicationContext
        Thread(
            {
                var copied = 0
                try {
                    // An exception stops the loop, but logs already copied still count toward the
                    // success toast.
                    for (log in newestLogs(app).take(PUBLISHED)) {
                        if (copyToDownload(app, log)) {
                            copied++
                        }
                    }
                } catch (e: IOException) {
                    Log.w(TAG, "session logs: not copied to Download: $e")
                } catch (e: SecurityException) {
                    Log.w(TAG, "session logs: not copied to Download: $e")
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "session logs: not copied to Download: $e")
                }
                val text =
                    if (copied > 0) {
                        app.getString(R.string.logs_copied, DOWNLOAD_FOLDER.trimEnd('/'))
                    } else {
                        app.getString(R.string.logs_not_copied)
                    }
                // A Toast must be shown from the main thread, hence the post to its looper.
                Handler(Looper.getMainLooper()).post { Toast.makeText(app, text, Toast.LENGTH_LONG).show() }
            },
            "session-logs",
        ).start()
    }

    private fun logsFolder(context: Context): File? {
        // Null when external storage is unavailable; then no logs are found or pruned.
        val base = context.getExternalFilesDir(null) ?: return null
        return File(base, "saves/logs")
    }

    /** Newest first, by name in descending order. */
    private fun newestLogs(context: Context): List<File> =
        logsFolder(context)
            ?.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) && f.name.endsWith(LOG_SUFFIX) }
            ?.sortedByDescending { it.name }
            .orEmpty()

    private fun publish(context: Context) {
        val newest = newestLogs(context).firstOrNull()
        // Only a crashed session is copied automatically; pruning runs either way.
        if (newest != null && crashed(newest)) {
            try {
                CrashRecord.appendTo(context, newest)
            } catch (e: IOException) {
                // The log is still copied without the crash record.
                Log.w(TAG, "session logs: Android's crash record not added: $e")
            } catch (e: SecurityException) {
                Log.w(TAG, "session logs: Android's crash record not added: $e")
            }
            copyToDownload(context, newest)
        }
        logsFolder(context)?.let { prune(it) }
    }

    /** Reads only the tail of the log, looking for a crash mark. */
    private fun crashed(log: File): Boolean {
        val tail =
            FileInputStream(log).use { stream ->
                val skip = maxOf(0L, log.length() - TAIL_BYTES)
                stream.skip(skip)
                // The skip may land mid-character, giving a replacement character at the start;
                // the ASCII mark still matches.
                stream.readBytes().toString(Charsets.UTF_8)
            }
        return CRASH_MARKS.any { it in tail }
    }

    /**
     * Groups the session files by their name before the first dot, keeps the newest
     * [KEPT_SESSIONS] groups and deletes every file of the rest.
     */
    private fun prune(folder: File) {
        val files =
            folder.listFiles { f -> f.name.startsWith(PREFIX) } ?: return
        // Holds the base names beyond the newest KEPT_SESSIONS by descending name; these are
        // deleted. With 53 distinct names, the 3 lowest go.
        val keep =
            files.map { it.name.substringBefore('.') }
                .distinct()
                .sortedDescending()
                .drop(KEPT_SESSIONS)
                .toSet()
        // All files sharing a base name go together, whatever follows the first dot.
        files.filter { it.name.substringBefore('.') in keep }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Writes the log into the Download folder through MediaStore as a .txt, reusing an
     * existing entry of the same name. Returns false if no entry or stream could be opened.
     */
    private fun copyToDownload(
        context: Context,
        log: File,
    ): Boolean {
        val name = "${log.name}$TEXT_SUFFIX"
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // Looks up an entry by name and folder so a repeat copy overwrites it instead of inserting
        // a second one.
        val existing =
            resolver.query(
                collection,
                arrayOf(MediaStore.Downloads._ID),
                "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?",
                arrayOf(name, DOWNLOAD_FOLDER),
                null,
            )?.use { if (it.moveToFirst()) Uri.withAppendedPath(collection, it.getLong(0).toString()) else null }
        val target =
            existing
                ?: resolver.insert(
                    collection,
                    ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                        put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                        put(MediaStore.Downloads.RELATIVE_PATH, DOWNLOAD_FOLDER)
                    },
                ) ?: return false
        // "wt" truncates, so a re-published log replaces the old copy.
        val out = resolver.openOutputStream(target, "wt") ?: return false
        out.use { o -> FileInputStream(log).use { it.copyTo(o) } }
        return true
    }
}
