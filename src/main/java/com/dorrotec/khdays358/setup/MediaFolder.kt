package com.dorrotec.khdays358.setup

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic
import org.libsdl.app.SDL

/**
 * The folders chosen in setup, where those choices are kept, and the calls the game makes into
 * setup.
 */
object MediaFolder {
    /**
     * File names under filesDir. This one is only read by migrate and is then deleted.
     */
    const val OLD_KEPT_IN = "media_folder.txt"
    const val HD_KEPT_IN = "hd_folder.txt"
    const val MODS_KEPT_IN = "mods_folder.txt"
    const val SAVES_KEPT_IN = "saves_folder.txt"

    private const val PENDING_IN = "media_folder.pending"
    private const val TAG = "khdays"

    /** What setup lets you point the game at, with where each choice is kept. */
    enum class Kind(val keptIn: String) {
        MODS(MODS_KEPT_IN), HD(HD_KEPT_IN), SAVES(SAVES_KEPT_IN)
    }

    /** The folder chosen for [kind], or null while it has not been chosen. */
    fun chosen(context: Context, kind: Kind): File? {
        // Runs on every read, so an old single-folder choice is picked up before any kind is
        // looked up.
        migrate(context)
        val kept = File(context.filesDir, kind.keptIn)
        // A missing file and a blank one both mean nothing has been chosen.
        val path = if (kept.isFile) kept.readText().trim() else ""
        return if (path.isEmpty()) null else File(path)
    }

    /** Keep [folder] as the chosen [kind] from the game's next start. */
    fun keep(context: Context, kind: Kind, folder: File) {
        // The trailing newline is trimmed again by chosen.
        File(context.filesDir, kind.keptIn).writeText(folder.absolutePath + "\n")
        Log.i(TAG, "setup: ${kind.name.lowercase()} from ${folder.absolutePath} from the next start")
    }

    /** Put [kind] back in the app's own folder from the game's next start. */
    fun forget(context: Context, kind: Kind) {
        File(context.filesDir, kind.keptIn).delete()
        Log.i(TAG, "setup: ${kind.name.lowercase()} back in the app's folder from the next start")
    }

    /**
     * Turns the one folder kept in [OLD_KEPT_IN] into the HD choice and a "mods" folder inside it,
     * unless those are kept already, then drops the old file.
     */
    private fun migrate(context: Context) {
        val old = File(context.filesDir, OLD_KEPT_IN)
        if (!old.isFile) return
        val path = old.readText().trim()
        if (path.isNotEmpty()) {
            val folder = File(path)
            // Existing choices win. An old "/x" becomes HD "/x" and MODS "/x/mods" only where
            // those files are absent.
            if (!File(context.filesDir, HD_KEPT_IN).isFile) keep(context, Kind.HD, folder)
            if (!File(context.filesDir, MODS_KEPT_IN).isFile) keep(context, Kind.MODS, File(folder, "mods"))
        }
        // Deleted even when blank, so the migration happens at most once.
        old.delete()
    }

    /** Queues [folder] as a choice for [kind] until [takePending] reads it. */
    fun keepPending(context: Context, kind: Kind, folder: File) {
        // One slot only: a second call replaces the first. The first line holds the kind's name
        // and the second the path.
        File(context.filesDir, PENDING_IN).writeText("${kind.name}\n${folder.absolutePath}\n")
    }

    /** Whether a choice is queued. */
    fun hasPending(context: Context): Boolean = File(context.filesDir, PENDING_IN).isFile

    /** Takes the queued choice, removing it so it is read only once; null when there is none to use. */
    fun takePending(context: Context): Pair<Kind, File>? {
        val pending = File(context.filesDir, PENDING_IN)
        val lines = if (pending.isFile) pending.readLines().map { it.trim() } else emptyList()
        // Deleted before checking, so a malformed queue is dropped as well and never read twice.
        pending.delete()
        if (lines.size < 2 || lines[1].isEmpty()) return null
        // The name must match an enum name exactly. An unknown kind gives null.
        val kind = Kind.values().find { it.name == lines[0] } ?: return null
        return kind to File(lines[1])
    }

    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    private const val PRIMARY_VOLUME = "primary"

    /**
     * The folder [tree] points at, when it is one on the device's external storage, and null
     * otherwise.
     */
    fun pathOf(tree: Uri): File? {
        // Only tree URIs from the external storage provider map to a file path.
        if (tree.authority != EXTERNAL_STORAGE_AUTHORITY) return null

        val id = DocumentsContract.getTreeDocumentId(tree)
        // An id like "primary:Games/KH" gives the external storage directory plus "Games/KH".
        // "1234-ABCD:Mods" gives "/storage/1234-ABCD/Mods". An id without ':' gives the volume
        // root.
        val volume = id.substringBefore(':')
        val relative = id.substringAfter(':', "")
        val root = if (volume.equals(PRIMARY_VOLUME, ignoreCase = true)) {
            Environment.getExternalStorageDirectory()
        } else {
            File("/storage", volume)
        }
        return if (relative.isEmpty()) root else File(root, relative)
    }

    /** Whether the app may read and write files on the device itself. */
    fun hasAccess(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // From API 30 on, only all-files access lets the app reach arbitrary folders.
        Environment.isExternalStorageManager()
    } else {
        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Asks for that access: the all-files settings screen from API 30 on, the storage permissions before. */
    fun askAccess(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val toThisApp = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            // Some devices have no per-app all-files screen.
            try {
                activity.startActivity(toThisApp)
            } catch (_: ActivityNotFoundException) {
                // Falls back to the screen listing all apps.
                activity.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else {
            // The result arrives in onRequestPermissionsResult with requestCode. From API 30 on,
            // requestCode is not used.
            activity.requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                requestCode
            )
        }
    }

    /** Where everything lives, resolved the way setup chose it. */
    fun gameFolder(context: Context): GameFolder = GameFolder(
        root = context.getExternalFilesDir(null) ?: context.filesDir,
        hd = chosen(context, Kind.HD),
        modsFolder = chosen(context, Kind.MODS)
    )

    /** Opens setup from the game, with no action. */
    @JvmStatic
    fun openSetup(): Boolean = open(action = null)

    /** Opens setup from the game, passing [action] along. */
    @JvmStatic
    fun act(action: String): Boolean = open(action)

    /** Copies the newest session log in the background; false when there is no game activity. */
    @JvmStatic
    fun copyLogs(): Boolean {
        // SDL.getContext is null when no game activity is running.
        val context = SDL.getContext() ?: return false
        SessionLogs.copyNewestInBackground(context)
        return true
    }

    private fun open(action: String?): Boolean {
        val context = SDL.getContext() ?: return false
        // NEW_TASK is required whenever the context starting the activity is not an Activity.
        val intent = Intent(context, SetupActivity::class.java)
            .putExtra("com.dorrotec.khdays358.SETUP", true)
            .putExtra("com.dorrotec.khdays358.ACTION", action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Failures become false, so no exception reaches the game's call.
        return try {
            context.startActivity(intent)
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "setup: not opened from the game: $e")
            false
        }
    }

    /**
     * The setup status lines for the game, or "" when there is no game activity or they cannot be
     * made.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun status(): String {
        val context = SDL.getContext() ?: return ""
        // Only RuntimeException is caught. An IOException from opening the asset reaches the
        // caller, as @Throws declares.
        return try {
            val folder = gameFolder(context)
            val supported = context.assets.open(SupportedRoms.ASSET_NAME).use { SupportedRoms.load(it) }
            SetupStatus.of(context, folder, supported).lines()
        } catch (e: RuntimeException) {
            Log.w(TAG, "setup: no status for the game: $e")
            ""
        }
    }
}
