/*
 * Holds a control's box, and every move, resize or restore replaces rect with a new Rect and then
 * calls configure(), so subclasses rebuild their geometry from the current box. draw() paints the
 * optional outline first and then calls drawInput().
 */
package com.dorrotec.khdays358.touch

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import kotlin.math.max
import kotlin.math.min

// One touch region with a movable, resizable box. Subclasses draw it and handle its touches
// through onTouch().
abstract class Input protected constructor(protected var rect: Rect) {
    private val boundingRectanglePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 3.0f
    }
    private var drawBoundingRectangle = false

    /**
     * Returns a copy, so callers cannot change rect through it.
     */
    fun boundingRectangle() = Rect(rect)

    fun moveBy(dx: Int, dy: Int, maxWidth: Int, maxHeight: Int) {
        val width = rect.width()
        val height = rect.height()
        // Keeps the box inside the limits. For example, left 90, width 20, dx 30 and maxWidth 100
        // give min(120, 80) = 80.
        val left = min(max(rect.left + dx, 0), maxWidth - width)
        val top = min(max(rect.top + dy, 0), maxHeight - height)
        rect = Rect(left, top, left + width, top + height)
        configure()
    }

    fun moveTo(left: Int, top: Int) {
        rect = Rect(left, top, left + rect.width(), top + rect.height())
        configure()
    }

    fun restore(box: Rect) {
        rect = Rect(box)
        configure()
    }

    fun resizeBy(diff: Int, maxWidth: Int, maxHeight: Int, minSize: Int) {
        val newWidth = rect.width() + diff
        // Height grows in proportion to width, using integer division, so a 100x50 box with diff
        // 10 becomes 110x55. max(..., 1) avoids dividing by zero for a zero-width box.
        val newHeight = rect.height() + diff * rect.height() / max(rect.width(), 1)
        // If either side would drop below minSize or pass the right or bottom limit, the whole
        // resize is dropped and rect stays unchanged. The top-left corner never moves.
        if (min(newWidth, newHeight) < minSize ||
            rect.left + newWidth > maxWidth || rect.top + newHeight > maxHeight
        ) {
            return
        }
        rect = Rect(rect.left, rect.top, rect.left + newWidth, rect.top + newHeight)
        configure()
    }

    protected abstract fun configure()

    // True when the point belongs to this control.
    abstract fun isInside(x: Float, y: Float): Boolean

    abstract fun onTouch(event: MotionEvent): Boolean

    abstract fun reset()

    fun draw(canvas: Canvas) {
        if (drawBoundingRectangle) {
            canvas.drawRect(rect, boundingRectanglePaint)
        }
        drawInput(canvas)
    }

    protected abstract fun drawInput(canvas: Canvas)

    fun showBoundingRectangle(color: Int?) {
        drawBoundingRectangle = color != null
        if (color != null) {
            boundingRectanglePaint.color = color
        }
    }
}
