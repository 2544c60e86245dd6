package com.dorrotec.khdays358

import android.app.Activity
import com.dorrotec.khdays358.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvolin.khdaysbeta8.Entry
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /** The launcher starts the setup screen through the application class; it prints what it shows. */
    @Test
    fun launcherShowsSetupWithStatus() {
        assertTrue(RuntimeEnvironment.getApplication() is Entry)
        val activity: Activity = launch().get()
        assertEquals(SetupActivity::class.java, activity.javaClass)
        val root = activity.findViewById<android.view.View>(android.R.id.content)!!
        until { texts(root).any { it.startsWith("game=") } }
        val shown = texts(root)
        // The action bar's title, then the screen.
        println(activity.title)
        shown.forEach(::println)
        assertTrue(shown.contains("game=not set up\nhd=no HD videos. no HD menus\nhd_folder=\nmods_folder=\nmods=none\nsaves_folder="))
    }
}
