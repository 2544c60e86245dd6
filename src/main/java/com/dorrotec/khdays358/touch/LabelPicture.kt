package com.dorrotec.khdays358.touch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

// One rendered label bitmap, drawn stretched into the given box.
class LabelPicture(private val bitmap: Bitmap?, private val paint: Paint,
    val share: Float = LETTER_SHARE /* letter share of the label width */) {

    /**
     * Falls back to 1 when there is no bitmap or its height is zero, which avoids dividing by
     * zero.
     */
    val aspect: Float get() = if (bitmap == null || bitmap.height <= 0)
        1f else bitmap.width.toFloat() / bitmap.height

    fun draw(canvas: Canvas, box: RectF) {
        if (bitmap != null) {
            // A null source rectangle stretches the whole bitmap into box, whatever its aspect.
            canvas.drawBitmap(bitmap, null, box, paint)
        }
    }

    private companion object {
        const val LETTER_SHARE = 0.62f
    }
}
