/*
 * Drives SetupActivity through Robolectric by launching it, answering its document pickers with
 * URIs and reading what it shows. Each test installs FolderProvider and makes a fresh temporary
 * folder for picked files. screen launches with EXTRA_SETUP and waits until the status text
 * starting with game= is drawn, and later checks read that text. Storage access is set through the
 * app ops shadow: with access a folder on external storage is kept at once, and without it the
 * choice is queued until the user comes back, then dropped.
 */
package com.dorrotec.khdays358.setup

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import com.dorrotec.khdays358.FolderProvider
import com.dorrotec.khdays358.MainActivity
import com.dorrotec.khdays358.launch
import com.dorrotec.khdays358.shown
import com.dorrotec.khdays358.texts
import com.dorrotec.khdays358.until
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private lateinit var picked: File

    @Before
    fun provider() {
        FolderProvider.install()
        picked = Files.createTempDirectory("picked").toFile()
    }

    /**
     * The manifest's launcher intent with EXTRA_SETUP keeps the setup screen open even when a game
     * is set up; the action goes along, or null when none is given.
     */
    private fun screen(action: String? = null) = launch {
        putExtra(SetupActivity.EXTRA_SETUP, true)
        putExtra(SetupActivity.EXTRA_ACTION, action)
    }.also { controller -> until { texts(controller.get().window.decorView).any { it.startsWith("game=") } } }

    /** Taps [button] and answers the picker it opens with [uri]. */
    private fun pick(activity: Activity, button: String, uri: android.net.Uri) {
        // The tapped button must start an activity for result, and that request is answered with
        // RESULT_OK and the URI as data.
        shown(activity, button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Waits until some visible view shows exactly this text.
     */
    private fun message(activity: Activity, text: String) = until { texts(activity.window.decorView).contains(text) }

    @Test
    fun setUpGameStartsStraightAwayUnlessSetupWasAsked() {
        val game = MediaFolder.gameFolder(org.robolectric.RuntimeEnvironment.getApplication())
        // A folder with a 16-character name that holds nitrofs, under the extracted folder, is
        // enough for the game to count as set up.
        File(game.extracted, "0123456789abcdef/nitrofs").mkdirs()
        // Without EXTRA_SETUP the launch goes straight on to MainActivity and the setup screen
        // finishes.
        val started = launch().get()
        until { started.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(started).nextStartedActivity.component!!.className)

        val activity = screen().get()
        assertFalse(activity.isFinishing)
        assertTrue(shown(activity, "Play").isEnabled)
        shown(activity, "Choose another ROM")
        // The status names the set-up game by that folder's name.
        assertTrue(texts(activity.window.decorView).any { it.startsWith("game=0123456789abcdef") })
    }

    @Test
    fun pickedRomTheListDoesNotKnowShowsWhy() {
        val rom = File(picked, "game.nds").apply { writeBytes(TestRoms.image()) }
        val activity = screen().get()
        pick(activity, "Choose ROM", DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, rom.path))
        // The test ROM is not in the app's own list, so the message names its title and code,
        // shows an empty supported list, and nothing is extracted.
        message(activity, "This is KH TEST (YKGE), not 358/2 Days. Supported: .")
        assertNull(MediaFolder.gameFolder(activity).extraction())
    }

    @Test
    fun knownRomIsExtracted() {
        val rom = TestRoms.image()
        val into = Files.createTempDirectory("extracted").toFile()
        // The supported list is built from the ROM itself, so it counts as known and is extracted.
        val folder = TestRoms.source(rom) { RomExtractor.extract(it, into, TestRoms.supporting(rom), "game.nds") }
        val metadata = Json.parse(File(folder, "metadata.json").readText()) as Map<*, *>
        assertEquals("game.nds", (metadata["source"] as Map<*, *>)["filename"])
        val manifest = Json.parse(File(folder, "manifest.json").readText()) as Map<*, *>
        // The manifest lists the NitroFS files in this order; data.z is kept as it was, and its
        // decoded form goes under decompressed without the .z.
        assertEquals(listOf("nitrofs/hello.txt", "nitrofs/data.z"), (manifest["files"] as List<*>).map { (it as Map<*, *>)["path"] })
        assertEquals("hello", File(folder, "nitrofs/hello.txt").readText())
        assertEquals("ABCABCABC", File(folder, "decompressed/data").readText())
    }

    @Test
    fun hdImportCopiesCutscenesAndModsAndDeletesTheSources() {
        File(picked, "cutscenes/cinematics").mkdirs()
        File(picked, "cutscenes/cinematics/hd802.mp4").writeText("video")
        File(picked, "mods/Bright/files").mkdirs()
        File(picked, "mods/Bright/files/a.bin").writeText("mod")
        val activity = screen().get()
        pick(activity, "Import from a folder", DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, picked.path))
        // The copies are already in place when the dialog about the sources shows, and confirming
        // it deletes the sources.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val game = MediaFolder.gameFolder(activity)
        assertEquals("video", File(game.cutscenes, "cinematics/hd802.mp4").readText())
        assertEquals("mod", File(game.mods, "Bright/files/a.bin").readText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        message(activity, "The source folders were deleted.")
        assertFalse(File(picked, "cutscenes").exists() || File(picked, "mods/Bright").exists())
        // The status now counts HD videos and lists the Bright mod.
        assertTrue(texts(activity.window.decorView).contains(
            "game=not set up\nhd=HD videos. no HD menus\nhd_folder=\nmods_folder=\nmods=Bright\nsaves_folder="))
    }

    /** Gives or takes the app's access to all files, as the system settings screen would. */
    private fun access(allowed: Boolean) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Adds an external storage directory and sets this app's all-files app op to allowed or
        // errored.
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /**
     * A tree URI from the system's external storage documents provider, naming path on the primary
     * volume.
     */
    private fun onStorage(path: String): android.net.Uri =
        DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:$path")

    @Test
    fun folderKeptWithAccess() {
        access(true)
        val hd = File(Environment.getExternalStorageDirectory(), "Games/HD").apply { mkdirs() }
        val activity = screen().get()
        // With access, the tree URI resolves to the real path under external storage and is kept
        // at once.
        pick(activity, "Use an HD folder in place", onStorage("Games/HD"))
        message(activity, "HD videos from ${hd.path} from the game's next start.")
        assertEquals(hd, MediaFolder.chosen(activity, MediaFolder.Kind.HD))
        shown(activity, hd.path)
        // Going back to the app's folder clears the choice.
        shown(activity, "Use the app's folder").performClick()
        message(activity, "HD videos back in the app's folder from the game's next start.")
        assertNull(MediaFolder.chosen(activity, MediaFolder.Kind.HD))
    }

    @Test
    fun folderWaitsForAccessThenIsDenied() {
        access(false)
        val controller = screen()
        val activity = controller.get()
        // Without access the choice is queued and the all-files settings page is opened.
        pick(activity, "Use a mods folder in place", onStorage("Mods"))
        message(activity, "Allow access to all files, then come back here.")
        assertTrue(MediaFolder.hasPending(activity))
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // Coming back while access is still refused drops the queued choice.
        controller.pause().resume()
        message(activity, "Without access to files the folder was not kept.")
        assertFalse(MediaFolder.hasPending(activity))
        assertNull(MediaFolder.chosen(activity, MediaFolder.Kind.MODS))
    }

    @Test
    fun actionFromTheGameStartsItsStep() {
        val activity = screen(SetupActivity.ACTION_GAME).get()
        // ACTION_GAME starts the ROM picker as soon as the screen opens.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
