package com.dorrotec.khdays358

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.libsdl.app.SDL

/**
 * HTTP helpers for the updater, called from native code, and the install result receiver.
 */
object Updates {
    private const val TAG = "khdays"
    private const val API = "https://api.github.com/"
    private const val APK_NAME = "update.apk"
    private const val HTTP_OK = 200
    private const val CHUNK = 64 * 1024

    @Volatile
    private var waiting: File? = null

    /**
     * Fetches the body of [url], or null when it can't be reached or doesn't answer 200.
     */
    @JvmStatic
    fun get(url: String, agent: String, timeoutMs: Int): ByteArray? {
        var connection: HttpURLConnection? = null
        // Any status other than 200 and any IOException both give null. The connection is
        // disconnected on every path.
        return try {
            connection = open(url, agent, timeoutMs)
            if (connection.responseCode != HTTP_OK) {
                Log.w(TAG, "updates: $url answered ${connection.responseCode}")
                null
            } else {
                // The whole body is held in memory.
                connection.inputStream.use { it.readBytes() }
            }
        } catch (e: IOException) {
            Log.w(TAG, "updates: $url not reached: $e")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Downloads [url] to [path], reporting progress to native code.
     *
     * @return true when the whole file was written, false on failure or when native code cancelled
     */
    @JvmStatic
    fun download(url: String, agent: String, path: String, timeoutMs: Int, handle: Long): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = open(url, agent, timeoutMs)
            if (connection.responseCode != HTTP_OK) {
                Log.w(TAG, "updates: $url answered ${connection.responseCode}")
                return false
            }
            // Without a context this returns false before any file is touched. The finally block
            // still disconnects.
            val context = SDL.getContext() ?: return false
            val file = inGameFolder(context, path)
            var cancelled = false
            // An existing file at the path is overwritten.
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(CHUNK)
                    var done = 0L
                    while (true) {
                        // read may return fewer bytes than CHUNK, so done is the running total,
                        // not a multiple of 64 KiB.
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // native code returns true to cancel the transfer
                        if (nativeProgress(handle, done)) {
                            cancelled = true
                            break
                        }
                    }
                }
            }
            // After a cancel, the partly written file is left on disk.
            !cancelled
        } catch (e: IOException) {
            Log.w(TAG, "updates: $url not downloaded: $e")
            false
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Relative paths are taken inside the app's external files folder.
     */
    private fun inGameFolder(context: Context, path: String): File {
        val file = File(path)
        return if (file.isAbsolute) file else File(context.getExternalFilesDir(null), path)
    }

    private fun open(url: String, agent: String, timeoutMs: Int): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        // HttpURLConnection follows redirects within the same protocol but never between http and
        // https.
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", agent)
        // Only GitHub API requests ask for the GitHub JSON media type. Other downloads keep the
        // default Accept header.
        if (url.startsWith(API)) connection.setRequestProperty("Accept", "application/vnd.github+json")
        return connection
    }

    /**
     * Installs the file that waited for the right to install packages, once that right is given.
     */
    fun resume(context: Context) {
        val file = waiting ?: return
        if (!context.packageManager.canRequestPackageInstalls()) return
        waiting = null
        commit(context, file)?.let { Log.w(TAG, "updates: $it") }
    }

    /**
     * @return an error message, or null
     */
    @JvmStatic
    fun install(path: String): String? {
        val context = SDL.getContext() ?: return "No game activity to install from."
        val file = inGameFolder(context, path)
        if (!file.isFile) return "${file.path} does not exist."
        if (!context.packageManager.canRequestPackageInstalls()) {
            // The file waits until resume finds the right given on the system screen opened here.
            waiting = file
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")))
            return null
        }
        return commit(context, file)
    }

    /**
     * Writes [file] into a new installer session and commits it; the outcome reaches [InstallResult].
     *
     * @return an error message, or null
     */
    private fun commit(context: Context, file: File): String? {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        var session: PackageInstaller.Session? = null
        return try {
            session = installer.openSession(installer.createSession(params))
            session.openWrite(APK_NAME, 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output, CHUNK) }
                session.fsync(output)
            }
            // Mutable, so the installer can add its status to the broadcast.
            val result = PendingIntent.getBroadcast(context, 0, Intent(context, InstallResult::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(result.intentSender)
            session.close()
            null
        } catch (e: IOException) {
            session?.abandon()
            "Not installed: $e"
        } catch (e: SecurityException) {
            session?.abandon()
            "Not installed: $e"
        }
    }

    /**
     * Receives the PackageInstaller status: asks the user when needed and logs the outcome.
     */
    class InstallResult : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status is handled like a failure.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    // A receiver context is not an activity, so starting the confirmation screen
                    // needs a new task.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "updates: installed")
                else -> Log.w(TAG, "updates: not installed ($status): " +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
            }
        }
    }

    /**
     * Called on the download thread after every chunk. A true result stops the transfer.
     */
    @JvmStatic
    external fun nativeProgress(handle: Long, done: Long): Boolean
}
