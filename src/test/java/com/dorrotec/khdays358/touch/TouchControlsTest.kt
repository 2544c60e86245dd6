/*
 * Robolectric tests for the touch overlay. `start` builds `MainActivity` under the shadow classes,
 * takes `TouchOverlay`'s view, shows field mode with `layout` and clears `Engine.calls`, so each
 * test sees only the engine calls it causes. Tests drive the view with synthetic `MotionEvent`s
 * given in game units and converted to view pixels. They then check which controls exist (read by
 * reflection), which rectangles get drawn, and the strings recorded in `Engine.calls`. The last
 * tests build `FaceButtons`, `DPad`, `Joystick` and `ImageButton` directly and feed them raw pixel
 * events.
 */
package com.dorrotec.khdays358.touch

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.dorrotec.khdays358.Engine
import com.dorrotec.khdays358.MainActivity
import com.dorrotec.khdays358.ShadowGameSurface
import com.dorrotec.khdays358.ShadowSDLActivity
import com.dorrotec.khdays358.ShadowTouchOverlay
import com.dorrotec.khdays358.until
import org.junit.Assert.assertEquals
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
@Config(shadows = [ShadowGameSurface::class, ShadowTouchOverlay::class, ShadowSDLActivity::class])
class TouchControlsTest {
    /** Boxes in game units (256 x 192), four edges per control, in TouchOverlay's control order. */
    private val layout = floatArrayOf(
        10f, 100f, 70f, 160f,    // stick
        10f, 100f, 70f, 160f,    // d-pad
        0f, 0f, 50f, 20f,        // L
        206f, 0f, 256f, 20f,     // R
        176f, 100f, 246f, 170f,  // face buttons
        120f, 150f, 140f, 170f,  // lock-on
        80f, 170f, 120f, 190f,   // select
        136f, 170f, 176f, 190f,  // start
        118f, 0f, 138f, 20f,     // gear
    ) + FloatArray(12)

    private lateinit var view: TouchOverlayView

    @Before
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        view = TouchOverlay.view!!
        show(TouchOverlay.MODE_FIELD)
        TouchOverlay.labels(IntArray(8) { -1 }, 4, IntArray(8) { -1 }, 4, 2)
        // Waits for layout, because `x()` and `y()` divide by the view's size and every touch and
        // expected rectangle depends on it.
        until { view.width > 0 }
        // Setup itself may reach the engine, so the record is emptied for the assertions that
        // compare whole call lists.
        Engine.calls.clear()
    }

    private fun show(mode: Int, edit: Int = 0, boxes: FloatArray = layout) {
        TouchOverlay.show(mode, edit, 0, 80, false, true, 256f, 192f, boxes)
        // Runs whatever `show` queued on the main thread, so the new mode is in place before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the view's private `inputs` list; each pair's first value is a control index into
     * `layout`, in the view's own order.
     */
    @Suppress("UNCHECKED_CAST")
    private fun controls(): List<Int> = (TouchOverlayView::class.java.getDeclaredField("inputs")
        .apply { isAccessible = true }.get(view) as List<Pair<Int, Any>>).map { it.first }

    /** A point in view pixels from game units. */
    private fun x(game: Float) = game * view.width / 256f
    /**
     * For a 512 x 384 view, game point (25, 10) maps to (50, 20) pixels.
     */
    private fun y(game: Float) = game * view.height / 192f

    private fun touch(action: Int, gameX: Float, gameY: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(gameX), y(gameY), 0))

    private fun tap(gameX: Float, gameY: Float) {
        touch(MotionEvent.ACTION_DOWN, gameX, gameY)
        touch(MotionEvent.ACTION_UP, gameX, gameY)
    }

    @Test
    fun modesShowTheirControls() {
        // Indices follow `layout`: field mode holds face, L, R, select, start, gear, lock-on and
        // stick, while menu and event mode hold the d-pad in place of lock-on and stick.
        assertEquals(listOf(4, 2, 3, 6, 7, 8, 5, 0), controls())
        show(TouchOverlay.MODE_MENU)
        assertEquals(listOf(4, 2, 3, 6, 7, 8, 1), controls())
        show(TouchOverlay.MODE_EVENT)
        assertEquals(listOf(4, 2, 3, 6, 7, 8, 1), controls())
        show(TouchOverlay.MODE_TALK)
        // Talk mode keeps only start.
        assertEquals(listOf(7), controls())
        show(TouchOverlay.MODE_NONE)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun labelsFromATooShortArrayReachNothing() {
        TouchOverlay.labels(IntArray(10), 24, IntArray(10), 24, 8)
        // An idle looper means nothing was queued for the view; the log line is the only trace of
        // the refused arrays.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        assertTrue(ShadowLog.getLogsForTag("khdays").any { it.msg.startsWith("controls: labels not made: ") })
    }

    /** The boxes the view outlines in edit mode's resting colour when it draws. */
    private fun outlined(): List<Rect> {
        val rects = ArrayList<Rect>()
        view.draw(object : Canvas() {
            override fun drawRect(r: Rect, paint: Paint) {
                // Keeps a copy, so a later change to `r` cannot alter what was recorded.
                if (paint.color == Color.argb(200, 90, 220, 255)) rects += Rect(r)
            }
        })
        return rects
    }

    @Test
    fun editModeOutlinesEveryControlTheModeShows() {
        // Play mode (edit 0) outlines nothing.
        assertEquals(emptyList<Rect>(), outlined())
        show(TouchOverlay.MODE_MENU, edit = 1)
        // L, for one, is game box 0, 0, 50, 20 scaled to pixels and truncated by `toInt`.
        assertEquals(listOf(4, 2, 3, 6, 7, 8, 1).map { c ->
            Rect(x(layout[c * 4]).toInt(), y(layout[c * 4 + 1]).toInt(), x(layout[c * 4 + 2]).toInt(), y(layout[c * 4 + 3]).toInt())
        }, outlined())
        show(TouchOverlay.MODE_TALK, edit = 1)
        // Talk mode shows only start, so one outline.
        assertEquals(1, outlined().size)
    }

    @Test
    fun playModeSendsPressesTheStickTheGearAndFreeFingers() {
        // (60, 10) lies outside L (x 0..50), R (206..256) and the gear (118..138), so down and up
        // go to the engine as free-finger touches 0 and 1.
        tap(60f, 10f)  // nowhere near L, R or the gear
        tap(25f, 10f)
        tap(128f, 10f)
        // The stick's box spans x 10..70 and y 100..160, so (40, 130) is its centre.
        touch(MotionEvent.ACTION_DOWN, 40f, 130f)   // the stick's centre, then far past its ring
        touch(MotionEvent.ACTION_MOVE, 130f, 130f)
        touch(MotionEvent.ACTION_UP, 130f, 130f)
        assertEquals(listOf(
            "touch 0 0", "touch 0 1",
            "held ${DsButton.L} false 0.0 0.0 false", "held 0 false 0.0 0.0 false",
            "gear",
        ), Engine.calls.take(5))
        // Tokens are "held", bits, held flag, x, y and one more; the second-last call is the move,
        // pinned to the ring's right edge.
        val (_, _, held, stickX, stickY) = Engine.calls[Engine.calls.size - 2].split(" ")
        assertEquals("true", held)
        assertEquals(1f, stickX.toFloat(), 0.01f)
        assertEquals(0f, stickY.toFloat(), 0.01f)
        assertEquals("held 0 false 0.0 0.0 false", Engine.calls.last())
    }

    @Test
    fun editModeMovesAControlAndSendsItsBox() {
        show(TouchOverlay.MODE_FIELD, edit = 1)
        touch(MotionEvent.ACTION_DOWN, 25f, 10f)
        touch(MotionEvent.ACTION_MOVE, 57f, 40f)
        touch(MotionEvent.ACTION_UP, 57f, 40f)
        // Drops the leading word and reads id, left and top as integers.
        val (id, left, top) = Engine.calls.single().split(" ").drop(1).map { it.toInt() }
        assertEquals(TouchOverlay.L, id)
        // The drag moved by (57 - 25, 40 - 10) = (32, 30) from L's corner at 0, 0; the tolerance
        // absorbs pixel rounding.
        assertEquals(32f, left.toFloat(), 1f)
        assertEquals(30f, top.toFloat(), 1f)
    }

    @Test
    fun settleMovesAnOverlappedControlAsideOrRefusesTheDrop() {
        show(TouchOverlay.MODE_FIELD, edit = 1)
        // L moves 100 right to x 100..150, covering the gear at 118..138.
        touch(MotionEvent.ACTION_DOWN, 25f, 10f)   // L onto the gear: the gear takes L's old corner
        touch(MotionEvent.ACTION_MOVE, 125f, 10f)
        touch(MotionEvent.ACTION_UP, 125f, 10f)
        assertEquals(listOf(TouchOverlay.L, TouchOverlay.GEAR), Engine.calls.map { it.split(" ")[1].toInt() })
        // The gear, index 8, is reported at 0, 0, where L began.
        assertTrue(Engine.calls[1], Engine.calls[1].startsWith("box 8 0 0 "))

        // The face buttons fill the screen below L and R, so nothing can make way for L.
        Engine.calls.clear()
        // Only L and R (floats 8..15) keep their boxes, and the face buttons (16..19) take 0, 25,
        // 256, 192; every other box is all zeros.
        val crowded = FloatArray(48).also {
            layout.copyInto(it, 8, 8, 16)
            floatArrayOf(0f, 25f, 256f, 192f).copyInto(it, 16)
        }
        show(TouchOverlay.MODE_FIELD, edit = 1, boxes = crowded)
        touch(MotionEvent.ACTION_DOWN, 25f, 10f)
        touch(MotionEvent.ACTION_MOVE, 25f, 100f)
        touch(MotionEvent.ACTION_UP, 25f, 100f)
        assertEquals(1, Engine.calls.size)
        // The single call reports L, index 2, back at 0, 0.
        assertTrue(Engine.calls[0], Engine.calls[0].startsWith("box 2 0 0 "))
    }

    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun faceButtonsPressTheNearestAndBothWhenBetween() {
        // A 300 x 300 diamond: radius 51, reach 99, so A sits at (249, 150) and B at (150, 249).
        val centres = floatArrayOf(249f, 150f, 150f, 249f, 150f, 51f, 51f, 150f)
        assertEquals(DsButton.A, FaceButtons.faceBitsAt(249f, 150f, centres, 51f))
        // (220, 220) is sqrt(29² + 70²) ≈ 75.8 from both A and B, a tie, so both bits are set.
        assertEquals(DsButton.A or DsButton.B, FaceButtons.faceBitsAt(220f, 220f, centres, 51f))
        // (150, 20) is 31 from X at (150, 51), inside the radius of 51.
        assertEquals(DsButton.X, FaceButtons.faceBitsAt(150f, 20f, centres, 51f))
        assertEquals(0, FaceButtons.faceBitsAt(0f, 0f, centres, 51f))
    }

    @Test
    fun dpadPicksSectorsOutsideItsDeadZone() {
        val art = ControlArt(RuntimeEnvironment.getApplication(), 0, 255)
        val states = ArrayList<Int>()
        // A 200 x 200 pad centred on (100, 100).
        val pad = DPad(art, { states += it }, Rect(0, 0, 200, 200))
        // (5, 5) lies about 134 from the centre, so the touch is declined and records no state.
        assertTrue(!pad.onTouch(event(MotionEvent.ACTION_DOWN, 5f, 5f)))  // a corner, outside the circle
        pad.onTouch(event(MotionEvent.ACTION_DOWN, 190f, 100f))
        pad.onTouch(event(MotionEvent.ACTION_MOVE, 40f, 40f))
        pad.onTouch(event(MotionEvent.ACTION_MOVE, 100f, 190f))
        // (105, 100) lies 5 from the centre, inside the dead zone, so the state drops to 0.
        pad.onTouch(event(MotionEvent.ACTION_MOVE, 105f, 100f))
        pad.onTouch(event(MotionEvent.ACTION_MOVE, 10f, 100f))
        pad.onTouch(event(MotionEvent.ACTION_UP, 10f, 100f))
        assertEquals(listOf(DsButton.RIGHT, DsButton.UP or DsButton.LEFT, DsButton.DOWN, 0, DsButton.LEFT, 0), states)
    }

    @Test
    fun joystickClampsToItsRingAndRecentresOnRelease() {
        val art = ControlArt(RuntimeEnvironment.getApplication(), 0, 255)
        val states = ArrayList<String>()
        var free = false
        val stick = Joystick(art, { _, _ -> free }, { held, x, y -> states += "$held $x $y" }, Rect(0, 0, 200, 200))
        // While the predicate answers false, the stick declines the touch.
        assertTrue(!stick.onTouch(event(MotionEvent.ACTION_DOWN, 150f, 100f)))
        free = true
        // (150, 100) lies 50 right of the centre (100, 100); dividing by the ring radius of 100
        // gives x 0.5.
        stick.onTouch(event(MotionEvent.ACTION_DOWN, 150f, 100f))
        stick.onTouch(event(MotionEvent.ACTION_MOVE, 400f, 100f))
        // At x 400 the ring is dragged so the finger rides its edge, putting the centre at 300;
        // then (250 - 300) / 100 = -0.5.
        stick.onTouch(event(MotionEvent.ACTION_MOVE, 250f, 100f))  // the ring slid right by 200
        stick.onTouch(event(MotionEvent.ACTION_UP, 250f, 100f))
        assertEquals(listOf("true 0.5 0.0", "true 1.0 0.0", "true -0.5 0.0", "false 0.0 0.0"), states)
    }

    @Test
    fun inputMovesWithinTheScreenAndRefusesBadResizes() {
        val art = ControlArt(RuntimeEnvironment.getApplication(), 0, 255)
        // A 200 x 100 button on an 800 x 600 screen.
        val button = ImageButton(art, ControlArt.Shape.WIDE, art.icon("button_l"), 0f, {}, Rect(600, 10, 800, 110))
        button.moveBy(100, -50, 800, 600)
        // Moving by (100, -50) would give 700..900 by -40..60, so it is held at x 600..800 and top
        // 0.
        assertEquals(Rect(600, 0, 800, 100), button.boundingRectangle())
        button.moveBy(-700, 0, 800, 600)
        // The button starts at 0..200 by 0..100 after the clamped move left; growing by 20 widens
        // it to 220 and raises it by 10, keeping its 2:1 shape.
        button.resizeBy(20, 800, 600, 50)
        assertEquals(Rect(0, 0, 220, 110), button.boundingRectangle())
        button.resizeBy(-200, 800, 600, 50)
        button.resizeBy(600, 800, 600, 50)
        // Shrinking to 20 wide or growing to 820 wide, past the screen, both leave the box
        // unchanged.
        assertEquals(Rect(0, 0, 220, 110), button.boundingRectangle())
    }
}
