package com.dorrotec.khdays358.touch

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log

// Bridge between native code and the on-screen touch-control overlay view. Calls coming from
// native code are posted to the main thread before they reach the view.
object TouchOverlay {
    // Overlay modes.
    const val MODE_NONE = 0
    const val MODE_FIELD = 1
    const val MODE_MENU = 2
    const val MODE_TALK = 3
    const val MODE_EVENT = 4

    // Control ids.
    const val STICK = 0
    const val DPAD = 1
    const val L = 2
    const val R = 3
    const val FACE = 4
    const val LOCK = 5
    const val SELECT = 6
    const val START = 7
    const val GEAR = 8
    const val CONTROLS = 9

    const val DECK_ROWS = 3

    private const val TAG = "khdays"

    /**
     * Volatile makes an assignment from one thread visible to the others.
     */
    @Volatile
    var view: TouchOverlayView? = null

    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    external fun nativeGear()

    // A control's moved or resized box.
    @JvmStatic
    external fun nativeControlBox(control: Int, x0: Float, y0: Float, x1: Float, y1: Float)

    // Held button bits and the stick state; x/y is the stick direction.
    @JvmStatic
    external fun nativeHeld(bits: Int, stickHeld: Boolean, stickX: Float, stickY: Float, lockOn: Boolean)

    // Refreshes the overlay view on the main thread.
    @JvmStatic
    fun show(mode: Int, edit: Int, style: Int, opacity: Int, vibration: Boolean, gear: Boolean,
             width: Float, height: Float, boxes: FloatArray) {
        // Native calls may arrive on any thread, and the view is only touched on the main thread.
        main.post {
            // view is read when the runnable runs, so if it has been cleared by then, the update
            // is dropped.
            view?.show(mode, edit, style, opacity, vibration, gear, width, height, boxes)
        }
    }

    // Builds the Select and Start label bitmaps from ARGB pixels and hands them to the view.
    @JvmStatic
    fun labels(select: IntArray, selectWidth: Int,
               start: IntArray, startWidth: Int, height: Int) {
        try {
            // createBitmap throws IllegalArgumentException for a non-positive size and
            // ArrayIndexOutOfBoundsException for an array shorter than width * height. In either
            // case nothing is posted.
            val selectBitmap = Bitmap.createBitmap(select, selectWidth, height, Bitmap.Config.ARGB_8888)
            val startBitmap = Bitmap.createBitmap(start, startWidth, height, Bitmap.Config.ARGB_8888)
            main.post { view?.labels(selectBitmap, startBitmap) }
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "controls: labels not made: ${e.message}")
        } catch (e: ArrayIndexOutOfBoundsException) {
            Log.w(TAG, "controls: labels not made: ${e.message}")
        }
    }
}
