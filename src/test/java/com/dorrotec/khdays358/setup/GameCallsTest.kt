/*
 * Exercises the static MediaFolder calls that the game's native code uses to reach setup, with a
 * MainActivity built by Robolectric as the running game. While that activity lives, the calls
 * start SetupActivity, report the setup status and copy logs; once it is destroyed they answer
 * false or an empty string. Toasts from copyLogs appear after the call has returned, so the test
 * runs the main looper until they show.
 */
package com.dorrotec.khdays358.setup

import com.dorrotec.khdays358.DownloadsProvider
import com.dorrotec.khdays358.MainActivity
import com.dorrotec.khdays358.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The calls native code makes into setup, from the running game. */
@RunWith(RobolectricTestRunner::class)
class GameCallsTest {
    @Test
    fun gameOpensSetupAndReadsItsStatus() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val game = controller.get()
        assertTrue(MediaFolder.openSetup())
        val plain = shadowOf(game).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, plain.component!!.className)
        // openSetup asks for the setup screen with EXTRA_SETUP set and no action; act adds the
        // action it is given.
        assertTrue(plain.getBooleanExtra(SetupActivity.EXTRA_SETUP, false))
        assertNull(plain.getStringExtra(SetupActivity.EXTRA_ACTION))
        assertTrue(MediaFolder.act(SetupActivity.ACTION_HD))
        assertEquals(SetupActivity.ACTION_HD, shadowOf(game).nextStartedActivity.getStringExtra(SetupActivity.EXTRA_ACTION))
        assertEquals("game=not set up\nhd=no HD videos. no HD menus\nhd_folder=\nmods_folder=\nmods=none\nsaves_folder=",
            MediaFolder.status())

        // After destroy no game activity is left, so every call fails instead of starting
        // anything.
        controller.pause().stop().destroy()
        assertFalse(MediaFolder.openSetup())
        assertFalse(MediaFolder.act(SetupActivity.ACTION_HD))
        assertEquals("", MediaFolder.status())
        assertFalse(MediaFolder.copyLogs())
    }

    @Test
    fun copyLogsPublishesTheNewestThreeOrSaysNone() {
        DownloadsProvider.install()
        val game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // copyLogs answers true at once, and the outcome is only reported by the toast.
        assertTrue(MediaFolder.copyLogs())
        until { ShadowToast.shownToastCount() == 1 }
        assertEquals("No logs could be copied.", ShadowToast.getTextOfLatestToast())

        val logs = File(game.getExternalFilesDir(null), "saves/logs").apply { mkdirs() }
        // Four logs, session-01 to session-04; the three newest are copied newest first with .txt
        // added, and session-01 is left out.
        for (n in 1..4) File(logs, "session-0$n.log").writeText("session $n")
        assertTrue(MediaFolder.copyLogs())
        until { ShadowToast.shownToastCount() == 2 }
        assertEquals("Logs copied to Download/358-2 Days logs.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("session-04.log.txt", "session-03.log.txt", "session-02.log.txt"),
            DownloadsProvider.entries.map { it.name })
        assertEquals("session 4", DownloadsProvider.entries[0].file.readText())
        assertEquals("Download/358-2 Days logs/", DownloadsProvider.entries[0].folder)
    }
}
