/*
 * Checks the update-check hook and its one-time toast around the setup screen, counting log lines
 * by tag and message prefix. The first test resets Entry's private static flags by reflection,
 * because registration and the toast happen once per process. It then shows that MainActivity logs
 * no check, while each start or resume of SetupActivity logs one, and that only one toast is ever
 * shown.
 */
package com.dorrotec.khdays358

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.dorrotec.khdays358.setup.SetupActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvolin.khdaysbeta8.Entry
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EntryTest {
    /**
     * Counts the lines logged under tag whose message starts with text.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(text) }

    @Test
    fun setupScreenGetsTheUpdateCheckAndOneToast() {
        // Registration and the toast are once per process, and the sandbox outlives one test's
        // application: register with this one unless the manifest's start already did.
        val app = RuntimeEnvironment.getApplication() as Entry
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        // When the application already holds an Entry callback, only shown is reset; otherwise
        // registered is reset too, and onCreate registers it again.
        val names = if (callbacks.any { it is Entry }) listOf("shown") else listOf("registered", "shown")
        for (name in names) Entry::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        if (names.size == 2) app.onCreate()
        Entry.install(app)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0, logged("khdays", "update check:"))
        val setup = launch { putExtra(SetupActivity.EXTRA_SETUP, true) }
        assertEquals(1, logged("khdays", "update check:"))
        setup.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("SAMPLESITE.EXAMPLE", ShadowToast.getTextOfLatestToast())

        // A second resume logs a second check, but the toast count stays at one.
        setup.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, logged("khdays", "update check:"))
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun helperSwallowsAFailingUpdateCheck() {
        // An activity that was never attached has no package name: the check throws.
        org.lorvolin.port135385.Entry.show(Activity())
        assertEquals(1, logged("AV-PORT-135385", "Update check unavailable"))
        // An attached activity has a package name, so this check goes through and logs under the
        // app's tag.
        org.lorvolin.port135385.Entry.show(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(1, logged("khdays", "update check:"))
    }
}
