package com.dorrotec.khdays358.touch

import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import kotlin.math.atan2

/**
 * A circular d-pad held by one finger. Outside a small dead zone in the centre, the finger's angle
 * picks one of eight directions, reported to [onState] as a [DsButton] mask.
 */
class DPad(
    private val art: ControlArt,
    private val onState: (Int) -> Unit,
    rect: Rect,
) : Input(rect) {
    private var cx = 0f; private var cy = 0f; private var radius2 = 0f
    /**
     * pointer -1 means no finger owns the pad; only the first finger to land inside claims it.
     */
    private var state = 0; private var pointer = -1

    init { configure() }

    override fun configure() {
        cx = rect.exactCenterX(); cy = rect.exactCenterY()
        // Squared radius of the circle inscribed in rect.
        radius2 = (minOf(rect.width(), rect.height()) / 2f).let { it * it }
    }

    private fun updateState(value: Int) {
        // onState fires only on a change, so moves within one sector stay silent.
        if (value == state) return
        state = value; onState(value)
    }

    private fun stateAt(x: Float, y: Float): Int {
        // Comparing squares makes the dead zone's radius √0.1 ≈ 0.32 of the pad's, about 32 px for
        // a 100 px radius.
        val dx = x - cx; val dy = y - cy
        // Dead zone in the centre: a tenth of the squared radius.
        if (dx * dx + dy * dy <= radius2 * 0.1f) return 0
        // Eight 45° sectors centred on the axes and diagonals; screen y grows downwards.
        val angle = atan2(dy, dx).toDouble()
        // Boundaries fall at odd multiples of 22.5°; an angle of exactly ±180° reaches the else
        // branch with the rest of the west sector.
        return when (angle) {
            in -2.748893571891069..<-1.9634954084936207 -> DsButton.UP or DsButton.LEFT
            in -1.9634954084936207..<-1.1780972450961724 -> DsButton.UP
            in -1.1780972450961724..<-0.39269908169872414 -> DsButton.UP or DsButton.RIGHT
            in -0.39269908169872414..<0.39269908169872414 -> DsButton.RIGHT
            in 0.39269908169872414..<1.1780972450961724 -> DsButton.DOWN or DsButton.RIGHT
            in 1.1780972450961724..<1.9634954084936207 -> DsButton.DOWN
            in 1.9634954084936207..<2.748893571891069 -> DsButton.DOWN or DsButton.LEFT
            else -> DsButton.LEFT
        }
    }

    override fun onTouch(event: MotionEvent): Boolean {
        val index = event.actionIndex
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (pointer == -1 && isInside(event.getX(index), event.getY(index))) {
                    pointer = event.getPointerId(index)
                    updateState(stateAt(event.getX(index), event.getY(index))); true
                } else false
            }
            // Tracks the finger through the whole gesture, in or out of the circle.
            MotionEvent.ACTION_MOVE -> {
                // findPointerIndex gives -1 once the owning pointer is absent, and the move is
                // then left unclaimed.
                val me = pointer.let { if (it == -1) -1 else event.findPointerIndex(it) }
                if (me >= 0) { updateState(stateAt(event.getX(me), event.getY(me))); true } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Only the owning finger's lift releases; other fingers lifting leave the state as
                // it is.
                if (event.getPointerId(index) == pointer) { pointer = -1; updateState(0); true } else false
            }
            else -> false
        }
    }

    override fun reset() { pointer = -1; updateState(0) }
    override fun isInside(x: Float, y: Float): Boolean {
        // The same inscribed circle as in configure, so touches in the rect's corners are outside.
        val dx = x - cx; val dy = y - cy; return dx * dx + dy * dy <= radius2
    }

    override fun drawInput(canvas: Canvas) = art.drawDpad(canvas, rect, state)
}
