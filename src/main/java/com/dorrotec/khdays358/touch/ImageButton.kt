package com.dorrotec.khdays358.touch

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.min

/**
 * A single button drawn as a control face of the given [ControlArt.Shape] with a label picture
 * centred on it; its pressed state goes to [onState].
 */
class ImageButton(
    private val art: ControlArt,
    private val face: ControlArt.Shape,
    private val label: LabelPicture,
    /** Extra touch margin around the rect, as a share of its height. */
    private val reach: Float,
    private val onState: (Boolean) -> Unit,
    rect: Rect,
) : Input(rect) {
    private var state = false
    private var pointer = -1
    private val labelBox = RectF()

    init { configure() }

    override fun configure() {
        // The label takes its share of the height, capped at LABEL_WIDTH of the width, keeping its aspect.
        val size = min(rect.height() * label.share * label.aspect, rect.width() * LABEL_WIDTH)
        val width = size / label.aspect
        val cx = rect.exactCenterX(); val cy = rect.exactCenterY()
        labelBox.set(cx - size / 2f, cy - width / 2f, cx + size / 2f, cy + width / 2f)
    }

    override fun onTouch(event: MotionEvent): Boolean {
        val index = event.actionIndex
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // There is no move handling, so once pressed the button stays down until that
                // finger lifts.
                if (isInside(event.getX(index), event.getY(index))) {
                    pointer = event.getPointerId(index)
                    updateState(true); true
                } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(index) == pointer) { pointer = -1; updateState(false); true } else false
            }
            else -> false
        }
    }

    /**
     * A release is published only when pressed, so an idle reset sends nothing.
     */
    override fun reset() { pointer = -1; if (state) updateState(false) }

    private fun updateState(value: Boolean) { state = value; onState(value) }

    override fun drawInput(canvas: Canvas) { art.draw(canvas, face, rect, state); label.draw(canvas, labelBox) }
    override fun isInside(x: Float, y: Float): Boolean {
        // The margin scales with height on every side: height 100 and reach 0.2 add 20 px each
        // way.
        val e = rect.height() * reach
        return x in (rect.left - e)..<(rect.right + e) && y in (rect.top - e)..<(rect.bottom + e)
    }

    private companion object {
        const val LABEL_WIDTH = 0.84f
    }
}
