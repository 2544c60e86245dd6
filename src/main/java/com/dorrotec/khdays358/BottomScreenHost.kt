package com.dorrotec.khdays358

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager

/**
 * Hosts the bottom screen: on a device with a second display, the game's bottom screen is shown
 * there on a surface handed to the native engine. With one display it does nothing.
 */
class BottomScreenHost(private val activity: Activity) {
    private val displays = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var shown: Presentation? = null

    // Follows displays added or removed while started.
    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = follow()
        override fun onDisplayRemoved(displayId: Int) = follow()
        override fun onDisplayChanged(displayId: Int) {}
    }

    fun start() {
        displays.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        follow()
    }

    fun stop() {
        displays.unregisterDisplayListener(listener)
        hide()
    }

    /** Shows the bottom screen on the first presentation display, or hides it when there is none. */
    private fun follow() {
        val display = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        if (display?.displayId == shown?.display?.displayId) return
        hide()
        if (display != null) show(display)
    }

    private fun show(display: Display) {
        val presentation = Presentation(activity, display)
        val surface = SurfaceView(presentation.context)
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = nativeSurface(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            // Taken from the engine before the surface is torn down, so it never draws to a
            // destroyed surface.
            override fun surfaceDestroyed(holder: SurfaceHolder) = nativeSurface(null)
        })
        presentation.setContentView(surface)
        try {
            presentation.show()
            shown = presentation
            Log.i(TAG, "bottom screen: on display ${display.displayId}")
        } catch (e: WindowManager.InvalidDisplayException) {
            // The display went away between the lookup and show().
            Log.w(TAG, "bottom screen: display ${display.displayId} refused: $e")
        }
    }

    private fun hide() {
        val presentation = shown ?: return
        shown = null
        presentation.dismiss()
        nativeSurface(null)
    }

    companion object {
        private const val TAG = "khdays"

        /** The bottom screen's surface for the engine, or null once it is gone. */
        @JvmStatic
        external fun nativeSurface(surface: Surface?)
    }
}
