package com.dorrotec.khdays358.touch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import java.io.IOException

/**
 * The on-screen control art of one style: button faces, the d-pad and the analog stick with their
 * pressed highlights, plus the style's ink that tints icons and words to match.
 */
class ControlArt(private val context: Context, style: Int, private val alpha: Int) {

    /** An icon from `touch/icons`, tinted with the style's ink. */
    fun icon(name: String) = LabelPicture(load("touch/icons/icon_$name.png"), inkPaint)

    /**
     * Out-of-range styles clamp to the first or last; style 0 reads `touch/style1`, so folders
     * number from one and must match INK's size.
     */
    private val folder = "touch/style${1 + style.coerceIn(0, INK.size - 1)}"

    private val round = load("$folder/button_circle.png")
    private val wide = load("$folder/button_square_wide.png")
    private val dpad = load("$folder/dpad.png")
    private val analogPad = load("$folder/joystick_circle_pad_a.png")
    private val stick = load("$folder/joystick_circle_nub_a.png")

    /**
     * Highlights are shared by every style; only the faces come from the style folder.
     */
    private val roundLit = load("touch/highlight/button_circle_highlight.png")
    private val wideLit = load("touch/highlight/button_square_wide_highlight.png")
    private val stickLit = load("touch/highlight/joystick_circle_nub_highlight.png")
    private val dpadNorth = load("touch/highlight/dpad_element_north_highlight.png")
    private val dpadSouth = load("touch/highlight/dpad_element_south_highlight.png")
    private val dpadEast = load("touch/highlight/dpad_element_east_highlight.png")
    private val dpadWest = load("touch/highlight/dpad_element_west_highlight.png")

    /**
     * Faces and inked glyphs take the given alpha, but litPaint stays fully opaque so a highlight
     * shows at full strength over a faded face.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { setAlpha(alpha) }
    private val litPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val ink = INK[style.coerceIn(0, INK.size - 1)]
    private val inkPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        // SRC_IN keeps each pixel's alpha but replaces its colour with the ink, so an icon's shape
        // prints in a single colour.
        colorFilter = PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN); setAlpha(alpha)
    }
    /** Paint for drawn words, tinted with the same ink as the icons. */
    val wordPaint = Paint().apply {
        colorFilter = PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN); setAlpha(alpha)
    }

    private val stickBox = Rect()
    private val arrowBox = Rect()

    /**
     * A failed decode also yields null; `use` closes the stream either way.
     */
    private fun load(path: String): Bitmap? =
        try { context.assets.open(path).use { BitmapFactory.decodeStream(it) } }
        catch (e: IOException) { null /* a missing asset is simply not drawn */ }

    private fun put(canvas: Canvas, picture: Bitmap?, box: Rect, paint: Paint) {
        picture?.let { canvas.drawBitmap(it, null, box, paint) }
    }

    /** Draw [shape] into [box], with its highlight on top when [lit]. */
    fun draw(canvas: Canvas, shape: Shape, box: Rect, lit: Boolean) {
        // Any shape other than ROUND takes the wide face.
        put(canvas, if (shape == Shape.ROUND) round else wide, box, paint)
        if (lit) put(canvas, if (shape == Shape.ROUND) roundLit else wideLit, box, litPaint)
    }

    /** Draw the analog stick: pad centred at [cx]/[cy] with radius [r], nub at [knobX]/[knobY]. */
    fun drawStick(canvas: Canvas, cx: Float, cy: Float, r: Float, knobX: Float, knobY: Float, held: Boolean) {
        stickBox.set((cx - r).toInt(), (cy - r).toInt(), (cx + r).toInt(), (cy + r).toInt())
        put(canvas, analogPad, stickBox, paint)
        val nub = r * KNOB
        // stickBox is reused and now holds the nub, so the highlight below lands on the nub, not
        // the pad. With r = 100 the nub box is 98 px wide.
        stickBox.set((knobX - nub).toInt(), (knobY - nub).toInt(), (knobX + nub).toInt(), (knobY + nub).toInt())
        put(canvas, stick, stickBox, paint)
        if (held) put(canvas, stickLit, stickBox, litPaint)
    }

    /**
     * Draw the directional pad into [box], then highlight each arm whose [DsButton] direction bit
     * is set in [bits].
     */
    fun drawDpad(canvas: Canvas, box: Rect, bits: Int) {
        put(canvas, dpad, box, paint)

        // Each arm's box is half the pad's width long and half its height thick. For a 200×200 box
        // at the origin, mx = my = 50 and the north arm is (50, 0, 150, 100).
        val length = box.width() / 2
        val thickness = box.height() / 2
        val mx = box.centerX() - length / 2
        val my = box.centerY() - thickness / 2
        if (bits and DsButton.UP != 0) { arrowBox.set(mx, box.top, mx + length, box.top + thickness); put(canvas, dpadNorth, arrowBox, litPaint) }
        if (bits and DsButton.DOWN != 0) { arrowBox.set(mx, box.bottom - thickness, mx + length, box.bottom); put(canvas, dpadSouth, arrowBox, litPaint) }
        if (bits and DsButton.LEFT != 0) { arrowBox.set(box.left, my, box.left + length, my + thickness); put(canvas, dpadWest, arrowBox, litPaint) }
        if (bits and DsButton.RIGHT != 0) { arrowBox.set(box.right - length, my, box.right, my + thickness); put(canvas, dpadEast, arrowBox, litPaint) }
    }

    enum class Shape { ROUND, WIDE }

    private companion object {
        /** The nub's half-size as a share of the pad's radius. */
        const val KNOB = 0.49f

        val DARK = Color.rgb(45, 50, 60)
        val LIGHT = Color.WHITE

        /** Glyph ink per style. */
        val INK = intArrayOf(
            LIGHT, DARK, LIGHT, LIGHT,
            Color.BLACK, LIGHT, DARK,
            LIGHT,
        )
    }
}
