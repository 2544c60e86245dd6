package com.dorrotec.khdays358.touch

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.hypot

/**
 * The four round face buttons in a diamond (A east, B south, X north, Y west), pressed by any
 * number of fingers. A finger between two buttons can press both; the combined mask goes to
 * [onState].
 */
class FaceButtons(
    private val art: ControlArt,
    private val letters: Array<LabelPicture>,
    private val onState: (Int) -> Unit,
    rect: Rect,
) : Input(rect) {
    private var bits = 0
    /**
     * Maps a pointer id to the mask that finger presses. A finger that slides out of reach stays
     * here with mask 0 and presses again if it slides back.
     */
    private val fingers = HashMap<Int, Int>()
    /** East, south, north, west — the diamond's four centres, rebuilt by [configure]. */
    private val centres = FloatArray(8)
    private var radius = 0f
    private val box = Rect()
    private val letterBox = RectF()

    init { configure() }

    override fun configure() {
        radius = rect.width() * RADIUS_OF_WIDTH
        val reach = rect.height() / 2f - radius
        val cx = rect.exactCenterX(); val cy = rect.exactCenterY()
        // The order must match BITS (A, B, X, Y). reach puts the north and south buttons' outer
        // edges on the rect's top and bottom: for 300×300, radius 51 and reach 99.
        floatArrayOf(cx + reach, cy, cx, cy + reach, cx, cy - reach, cx - reach, cy).copyInto(centres)
    }

    private fun publish() {
        var next = 0
        // A button stays pressed while any finger still presses it.
        for (value in fingers.values) next = next or value
        if (next != bits) { bits = next; onState(next) }
    }

    override fun onTouch(event: MotionEvent): Boolean {
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (isInside(event.getX(index), event.getY(index))) {
                    fingers[event.getPointerId(index)] = faceBitsAt(event.getX(index), event.getY(index), centres, radius)
                    publish()
                    return true
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (fingers.isEmpty()) return false
                // No isInside gate: a finger sliding away from the buttons releases them.
                for (n in 0 until event.pointerCount) {
                    val id = event.getPointerId(n)
                    if (fingers.containsKey(id))
                        fingers[id] = faceBitsAt(event.getX(n), event.getY(n), centres, radius)
                }
                publish()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                if (fingers.remove(event.getPointerId(index)) != null) { publish(); return true }
                return false
            }
        }
        return false
    }

    /** Drops every held finger and publishes the release. */
    override fun reset() { fingers.clear(); publish() }

    /**
     * Half-open rect, and the point must also press a button, so the rect's empty corners claim no
     * finger.
     */
    override fun isInside(x: Float, y: Float): Boolean =
        x in rect.left.toFloat()..<rect.right.toFloat() && y in rect.top.toFloat()..<rect.bottom.toFloat() &&
                faceBitsAt(x, y, centres, radius) != 0

    override fun drawInput(canvas: Canvas) {
        for (cell in 0 until BUTTONS) {
            val cx = centres[cell * 2]; val cy = centres[cell * 2 + 1]
            box.set((cx - radius).toInt(), (cy - radius).toInt(), (cx + radius).toInt(), (cy + radius).toInt())
            val pressed = (bits and BITS[cell]) != 0
            art.draw(canvas, ControlArt.Shape.ROUND, box, pressed)
            letterBox.set(cx - radius * LETTER, cy - radius * LETTER,
                    cx + radius * LETTER, cy + radius * LETTER)
            letters[cell].draw(canvas, letterBox)
        }
    }

    companion object {
        /** Button radius as a share of the rect's width. */
        private const val RADIUS_OF_WIDTH = 0.17f
        /** Another button is pressed too when it is within this factor of the nearest one's distance. */
        private const val BOTH_WITHIN = 1.35f
        /** A button's reach, in radii. */
        private const val REACH = 1.55f
        /** The nearest button must be within this many reaches for anything to be pressed. */
        private const val FAR = 1.6f
        /** The letter's half-size as a share of the button radius. */
        private const val LETTER = 0.62f
        private const val BUTTONS = 4
        private val BITS = intArrayOf(DsButton.A, DsButton.B, DsButton.X, DsButton.Y)

        /**
         * Which buttons a finger at ([x], [y]) presses: none when it is too far from every button,
         * otherwise the nearest one plus any other within its reach and nearly as close.
         */
        fun faceBitsAt(x: Float, y: Float, centres: FloatArray, radius: Float): Int {
            val distance = FloatArray(BUTTONS) {
                hypot(x - centres[it * 2], y - centres[it * 2 + 1])
            }
            var nearest = 0
            // Strict < means that on a tie the earlier cell, in east-south-north-west order, wins.
            for (cell in 1 until BUTTONS) if (distance[cell] < distance[nearest]) nearest = cell
            val reach = radius * REACH
            // With radius 51, reach ≈ 79, so nothing is pressed beyond about 126 px from the
            // nearest centre.
            if (distance[nearest] > FAR * reach) return 0
            var value = BITS[nearest]
            for (cell in 0 until BUTTONS) {
                if (cell == nearest) continue
                // A second button must be within reach and under 1.35× the nearest distance. With
                // the nearest at 40 px, one at 53 px joins but one at 60 does not.
                if (distance[cell] < distance[nearest] * BOTH_WITHIN && distance[cell] < reach)
                    value = value or BITS[cell]
            }
            return value
        }
    }
}
