/*
 * Checks how Updates fetches, saves and installs an update package against a small HTTP server on
 * the loopback address, and how its install receiver reacts to installer results. Before each test
 * the server starts on a free port and Engine.calls is emptied, and after each test the server
 * stops. Download progress and installer steps are read back as strings from Engine.calls, with
 * the shadows named in the Config in place. Tests that save or install build a MainActivity first,
 * and the files go into that activity's external files folder.
 */
package com.dorrotec.khdays358

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUpdates::class, ShadowWrittenSession::class])
class UpdatesTest {
    /**
     * 150000 bytes in a pattern with period 251, so a chunk written at a wrong offset or dropped
     * makes the byte comparison fail.
     */
    private val body = ByteArray(150_000) { (it % 251).toByte() }
    /**
     * Holds the Accept header of every request in order, or null where the client sent none.
     */
    private val accepts = ArrayList<String?>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun serve() {
        Engine.calls.clear()
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            accepts += exchange.requestHeaders.getFirst("Accept")
            val found = exchange.requestURI.path == "/update.apk"
            // Only /update.apk answers 200 with its length; any other path gets 404 and -1, which
            // sends no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) body.size.toLong() else -1)
            if (found) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun getAnswersTheBodyOfA200Only() {
        assertArrayEquals(body, Updates.get("$base/update.apk", "test", 5000))
        assertNull(Updates.get("$base/missing", "test", 5000))
        server.stop(0)
        // With the server stopped the connection fails, and get still answers null rather than
        // throwing.
        assertNull(Updates.get("$base/update.apk", "test", 1000))
        // No request may carry the GitHub JSON media type as its Accept header.
        assertFalse(accepts.contains("application/vnd.github+json"))
    }

    @Test
    fun downloadWritesInTheGameFolderUntilCancelled() {
        val game = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Updates.download("$base/update.apk", "test", "update.apk", 5000, 1L))
        assertArrayEquals(body, File(game.getExternalFilesDir(null), "update.apk").readBytes())
        // The last progress report equals the full size, 150000 here, and more than one call shows
        // that progress was also reported along the way.
        assertEquals("progress ${body.size}", Engine.calls.last())
        assertTrue(Engine.calls.size > 1)

        Engine.calls.clear()
        // With ShadowUpdates.CANCEL as the last argument the download reports false and leaves
        // exactly one entry in Engine.calls.
        assertFalse(Updates.download("$base/update.apk", "test", "update.apk", 5000, ShadowUpdates.CANCEL))
        assertEquals(1, Engine.calls.size)
        assertFalse(Updates.download("$base/missing", "test", "other.apk", 5000, 1L))
    }

    @Test
    fun installWaitsForTheRightThenCommitsTheFile() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val game = controller.get()
        // A missing file gives a message naming its full path in the external files folder.
        assertEquals("${File(game.getExternalFilesDir(null), "none.apk").path} does not exist.", Updates.install("none.apk"))
        File(game.getExternalFilesDir(null), "update.apk").writeText("package bytes")
        val packages = shadowOf(game.packageManager)
        packages.setCanRequestPackageInstalls(false)

        // Without the right to install packages, install answers null, opens the unknown sources
        // settings page for this package and writes nothing yet.
        assertNull(Updates.install("update.apk"))
        val asked = shadowOf(game).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
        assertEquals(Uri.parse("package:${game.packageName}"), asked.data)
        assertTrue(Engine.calls.isEmpty())

        packages.setCanRequestPackageInstalls(true)
        // Once the right is granted, resuming the activity runs the waiting install: the file's
        // bytes are written and committed. A second resume finds nothing left waiting.
        controller.pause().resume()
        assertEquals(listOf("wrote update.apk package bytes", "commit"), Engine.calls)
        Engine.calls.clear()
        controller.pause().resume()
        assertTrue(Engine.calls.isEmpty())

        // An absolute path works as well as a bare name in the external files folder.
        assertNull(Updates.install(File(game.getExternalFilesDir(null), "update.apk").path))
        assertEquals(listOf("wrote update.apk package bytes", "commit"), Engine.calls)
    }

    @Test
    fun installResultAsksTheUserOrLogs() {
        val app = RuntimeEnvironment.getApplication()
        val receiver = Updates.InstallResult()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A result that needs user action starts the intent it carries, with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from the
        // application context.
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // An intent with only a message and no status is logged as not installed with code 1 and
        // that message, under the khdays tag.
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no room"))
        assertEquals(listOf("updates: installed", "updates: not installed (1): no room"),
            ShadowLog.getLogsForTag("khdays").map { it.msg }.filter { it.startsWith("updates:") })
    }
}
