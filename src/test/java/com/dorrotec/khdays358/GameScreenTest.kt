/*
 * Drives MainActivity under Robolectric and checks what reaches the engine through Engine.calls.
 * The tests cover the layout and its teardown, the order of surface events, the display mode the
 * window asks for, the title frame taken from the opening video, and the bottom screen following a
 * second display as it is added and removed. calls is cleared before each test.
 */
package com.dorrotec.khdays358

import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import com.dorrotec.khdays358.setup.MediaFolder
import com.dorrotec.khdays358.touch.TouchOverlay
import com.dorrotec.khdays358.touch.TouchOverlayView
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libsdl.app.SDL
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGameSurface::class, ShadowBottomScreenHost::class, ShadowTouchOverlay::class,
    ShadowSDLActivity::class, ShadowFrameRateSurface::class])
class GameScreenTest {
    @Before
    fun clear() = Engine.calls.clear()

    private fun game() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** SDL's layout: the game surface, then the overlay. */
    private fun layout(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /** A holder with a real surface, as Android hands to the surface callbacks. */
    private fun holder(): SurfaceHolder = Surface().let { surface ->
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
            if (method.name == "getSurface") surface else null
        } as SurfaceHolder
    }

    @Test
    fun gameStartsWithOverlayOverTheSurface() {
        val controller = game()
        val activity = controller.get()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertSame(activity, SDL.getContext())
        val layout = layout(activity)
        assertTrue(layout.getChildAt(0) is SurfaceView)
        assertSame(TouchOverlay.view, layout.getChildAt(1) as TouchOverlayView)
        controller.pause().stop().destroy()
        assertNull(TouchOverlay.view)
        assertNull(SDL.getContext())
    }

    @Test
    fun surfaceStateReachesTheEngineInOrder() {
        val surface = layout(game().get()).getChildAt(0) as SurfaceHolder.Callback
        val holder = holder()
        surface.surfaceCreated(holder)
        surface.surfaceDestroyed(holder)
        // The engine hears ready true, then the 120 Hz frame rate request, then ready false when
        // the surface goes.
        assertEquals(listOf("ready true", "frame rate 120.0", "ready false"), Engine.calls)
    }

    @Test
    fun windowAsksForTheFastestModeAtTheSameResolution() {
        val display = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)!!
            .getDisplay(Display.DEFAULT_DISPLAY)
        val now = display.mode
        fun mode(id: Int, width: Int, rate: Float) = ShadowDisplayManager.ModeBuilder.modeBuilder(id)
            .setWidth(width).setHeight(now.physicalHeight).setRefreshRate(rate).build()
        // Same-width modes run at 60, 90 and 120 Hz, plus a 144 Hz mode one pixel wider; the
        // expected 72 is the fastest mode at the current resolution.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(now.modeId, now.physicalWidth, 60f),
            mode(71, now.physicalWidth, 90f), mode(72, now.physicalWidth, 120f), mode(73, now.physicalWidth + 1, 144f))
        assertEquals(72, game().get().window.attributes.preferredDisplayModeId)

        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(now.modeId, now.physicalWidth, 60f),
            mode(71, now.physicalWidth, 60.3f))
        // With only a mode at 60.3 Hz besides the current 60 Hz one, the preference stays at 0.
        assertEquals(0, game().get().window.attributes.preferredDisplayModeId)
    }

    @Test
    fun titleFrameIsTakenNearTheEndOfTheOpeningVideo() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val video = File(MediaFolder.gameFolder(app).cutscenes, "cinematics/hd802.mp4")
        video.parentFile!!.mkdirs()
        video.writeText("video")
        // The video lasts 60000 ms; the frame is registered at 59,800,000 µs, 200 ms before the
        // end.
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        ShadowMediaMetadataRetriever.addFrame(video.path, 59_800_000L, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
        val frame = File(app.getExternalFilesDir(null), MainActivity.TITLE_FRAME)
        game()
        // The frame is written off the main thread, so the test waits for the file to appear.
        until { frame.isFile }
        assertTrue(frame.length() > 0)

        frame.writeText("kept")
        // A frame newer than the video is kept: once the title frame threads are joined, the file
        // still reads "kept".
        frame.setLastModified(video.lastModified() + 1000)
        game()
        Thread.getAllStackTraces().keys.filter { it.name == "title frame" }.forEach { it.join() }
        assertEquals("kept", frame.readText())
    }

    @Test
    fun bottomScreenFollowsASecondDisplay() {
        val second = ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL)
        val controller = game()
        val shown = ShadowDialog.getLatestDialog() as android.app.Presentation
        assertEquals(second, shown.display.displayId)
        val surface = shown.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SurfaceView
        // Hands every surface callback a real surface, as the system would once the Presentation's
        // surface exists.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder()) }
        assertEquals(listOf("bottom surface"), Engine.calls)

        ShadowDisplayManager.removeDisplay(second)
        // Idling the main looper delivers the removal to the host's display listener.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shown.isShowing)
        assertEquals(listOf("bottom surface", "bottom gone"), Engine.calls)

        ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL)
        shadowOf(Looper.getMainLooper()).idle()
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again.isShowing)
        // Stopping the activity dismisses the Presentation on the display that was added again.
        controller.pause().stop()
        assertFalse(again.isShowing)
    }
}
