/*
 * Turns one captured finger into a stick direction in radius units. A down event inside the box
 * that free() also accepts captures that pointer's id. Its moves are reported through onStick, and
 * lifting it or calling reset() re-centres the stick and reports it inactive. configure() derives
 * the radius and resting centre from the current box.
 */
package com.dorrotec.khdays358.touch

import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import kotlin.math.min
import kotlin.math.sqrt

// The movement stick: a touch inside its box grabs it; dragging past the radius clamps the
// direction and slides the outer ring along, lifting re-centres it.
internal class Joystick(
    private val art: ControlArt,
    // Whether a touch at this point may grab the stick.
    private val free: (Float, Float) -> Boolean,
    private val onStick: (active: Boolean, x: Float, y: Float) -> Unit,
    rect: Rect,
) : Input(rect) {
    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private var innerX = 0f
    private var innerY = 0f

    /**
     * -1 means no pointer is captured, so only one finger drives the stick at a time.
     */
    private var currentPointerId = -1
    private var pressed = false

    init {
        configure()
    }

    override fun configure() {
        // Half the shorter side, so a 200x120 box gives a radius of 60.
        radius = min(rect.width(), rect.height()) * 0.5f
        rest()
    }

    private fun rest() {
        centerX = rect.exactCenterX()
        centerY = rect.exactCenterY()
        innerX = centerX
        innerY = centerY
    }

    override fun isInside(x: Float, y: Float) = isOnBox(x, y) && free(x, y)

    fun isOnBox(x: Float, y: Float) = rect.contains(x.toInt(), y.toInt())

    override fun onTouch(event: MotionEvent): Boolean {
        var handled = false
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> {
                val index = event.actionIndex
                if (currentPointerId == -1 && isInside(event.getX(index), event.getY(index))) {
                    currentPointerId = event.getPointerId(index)
                    pushTo(event.getX(index), event.getY(index))
                    handled = true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // findPointerIndex returns -1 when the captured pointer is missing from this
                // event, so such moves are ignored.
                val index =
                    if (currentPointerId == -1) -1 else event.findPointerIndex(currentPointerId)
                if (index >= 0) {
                    handled = true
                    pushTo(event.getX(index), event.getY(index))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                if (currentPointerId == event.getPointerId(event.actionIndex)) {
                    handled = true
                    currentPointerId = -1
                    rest()
                    updateState(false, 0f, 0f)
                }
            }
        }
        return handled
    }

    override fun reset() {
        // When nothing is held, the method returns early and sends no redundant inactive callback.
        if (currentPointerId == -1 && !pressed) {
            return
        }
        currentPointerId = -1
        rest()
        updateState(false, 0f, 0f)
    }

    private fun pushTo(fingerX: Float, fingerY: Float) {
        // A finger 30 px right of the centre with radius 60 gives x = 0.5.
        var x = (fingerX - centerX) / radius
        var y = (fingerY - centerY) / radius
        val distance = sqrt(x * x + y * y)
        if (distance > 1f) {
            // Slide the ring: keep the direction, drag the centre along to the rim.
            centerX += radius * x * (1f - 1f / distance)
            centerY += radius * y * (1f - 1f / distance)
            x /= distance
            y /= distance
        }
        updateState(true, x, y)
    }

    private fun updateState(active: Boolean, x: Float, y: Float) {
        // pressed tracks the last reported active state, which reset() checks.
        pressed = active
        onStick(active, x, y)
        innerX = centerX + x * radius
        innerY = centerY + y * radius
    }

    override fun drawInput(canvas: Canvas) {
        art.drawStick(canvas, centerX, centerY, radius, innerX, innerY, pressed)
    }
}
