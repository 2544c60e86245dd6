/*
 * Draws the on-screen controls over the game and turns touches into engine input. show() takes the
 * mode, look and per-control boxes in game units, then rebuild() recreates the Input objects
 * scaled to the view size. Each input reports through a callback that updates the held bits, lock
 * and stick fields, and publish() sends the combined state only when it differs from what was last
 * sent. In Play mode each new finger is offered to the inputs first, and a finger none of them
 * claims goes to SDLActivity as a raw touch. In edit mode one finger drags or resizes a control,
 * and place() resolves overlaps and sends the new boxes back in game units; every rebuild first
 * releases all held controls through letGo.
 */
package com.dorrotec.khdays358.touch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import org.libsdl.app.SDLActivity

/** Transparent view drawn over the game. Play sends bits/joystick; Edit drags/resizes controls. */
class TouchOverlayView(context: Context) : View(context) {

    private companion object {
        /**
         * Smallest control side in dp, turned into pixels by minSize; it also sets the search step
         * in makeWay.
         */
        const val MIN_SIZE_DP = 28
        const val REACH = 0.12f
        const val WORD_SHARE = 0.42f              // text as a portion of the button's width
        const val OPAQUE = 255
        const val PERCENT = 100
        const val EDIT_SIZE = 2                   // edit mode value that means "resize"
        val OUTLINE = Color.argb(200, 90, 220, 255)
        val OUTLINE_MOVE = Color.argb(255, 255, 210, 60)
        val OUTLINE_SIZE = Color.argb(255, 255, 90, 90)
    }

    /**
     * mode starts at 0 and style and opacity at -1, so the first show() call differs from the
     * stored values, builds the art and lays out the controls.
     */
    private var mode = 0
    private var edit = 0                          // 0 = Play mode
    private var style = -1
    private var opacity = -1
    private var vibration = false
    /**
     * Whether the gear button is pressed right now; the gear callback needs it to spot a release.
     * showGear is the separate setting for whether that button exists.
     */
    private var gear = false
    private var gameWidth = 1f
    private var gameHeight = 1f
    /**
     * Twelve controls times four edges (left, top, right, bottom) in game units, indexed by the
     * control id times 4.
     */
    private val boxes = FloatArray(48)            // four edges per control
    private var art: ControlArt? = null
    private var selectWord: Bitmap? = null
    private var startWord: Bitmap? = null

    private var showGear = true

    /**
     * Control id paired with its input. List order matters: touches are offered and edit grabs are
     * tested in this order, and later entries draw on top.
     */
    private val inputs = ArrayList<Pair<Int, Input>>()
    private var faceBits = 0
    private var dpadBits = 0
    private var otherBits = 0
    private var lockOn = false
    private var stickHeld = false
    private var stickX = 0f
    private var stickY = 0f

    /**
     * Every id in here must later get an UP or CANCEL sent to the engine. forwardedDevice
     * remembers the device, so letGo can cancel these fingers without an event at hand.
     */
    private val forwarded = HashSet<Int>()        // finger ids sent to the engine unchanged
    private var forwardedDevice = 0

    private var editing: Pair<Int, Input>? = null
    private var editingPointer = -1
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Box the grabbed control had when the drag began. settle() falls back to it when the drop is
     * refused, and makeWay() first tries to move a displaced control there.
     */
    private var editingFrom = Rect()

    private val vibrator = context.getSystemService(Vibrator::class.java)
    private val tick = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
    /**
     * Converts dp to pixels, e.g. at 480 dpi: 28 * 480 / 160 = 84 px.
     */
    private val minSize = (MIN_SIZE_DP.toFloat() * resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT).toInt()

    init {
        visibility = GONE
        isFocusable = false
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun labels(select: Bitmap, start: Bitmap) {
        selectWord = select
        startWord = start
        rebuild()
        invalidate()
    }

    fun show(mode: Int, edit: Int, style: Int, opacity: Int, vibration: Boolean,
             gear: Boolean, width: Float, height: Float, boxes: FloatArray) {
        // Vibration is stored before the no-change check, so toggling it alone takes effect
        // without a rebuild.
        this.vibration = vibration
        if (mode == this.mode && edit == this.edit && style == this.style &&
            opacity == this.opacity && gear == this.showGear && width == this.gameWidth && height == this.gameHeight &&
            boxes.contentEquals(this.boxes)
        ) return
        if (style != this.style || opacity != this.opacity || art == null) {
            // Opacity comes in as a percentage and is scaled to 0..255 with integer division, e.g.
            // 50 gives 12750 / 100 = 127.
            art = ControlArt(context, style, opacity * OPAQUE / PERCENT)
        }
        val changedMode = mode != this.mode || edit != this.edit
        // Fingers already sent to the engine are cancelled only when mode or edit changes; a pure
        // look or layout change keeps them. rebuild() below then resets the control state again.
        letGo(changedMode)
        this.mode = mode
        this.edit = edit
        this.style = style
        this.opacity = opacity
        this.showGear = gear
        this.gameWidth = width
        this.gameHeight = height
        boxes.copyInto(this.boxes)
        // The view hides itself for MODE_NONE so touches fall through to whatever lies below.
        visibility = if (mode == TouchOverlay.MODE_NONE) GONE else VISIBLE
        rebuild()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Boxes are scaled by the view size, so a new size needs new inputs.
        rebuild()
    }

    /** Release everything. [cancelFingers] also frees touches out to the engine. */
    private fun letGo(cancelFingers: Boolean) {
        gear = false
        // Resetting the inputs and clearing the fields does not fire the callbacks. The final
        // publish() therefore sends the all-released state itself, unless nothing was held.
        for ((_, input) in inputs) input.reset()
        faceBits = 0
        dpadBits = 0
        otherBits = 0
        lockOn = false
        stickHeld = false
        stickX = 0f
        stickY = 0f
        editing = null
        editingPointer = -1
        if (cancelFingers) {
            for (id in forwarded) {
                SDLActivity.onNativeTouch(forwardedDevice, id, MotionEvent.ACTION_CANCEL, 0f, 0f, 0f)
            }
            forwarded.clear()
        }
        publish()
    }

    private fun box(control: Int): Rect {
        // Scales a box from game units to view pixels, e.g. game width 256 on a 1024 px view gives
        // sx 4, and a left edge of 10 becomes 40.
        val sx = width.toFloat() / gameWidth
        val sy = height.toFloat() / gameHeight
        val i = control * 4
        return Rect((boxes[i] * sx).toInt(), (boxes[i + 1] * sy).toInt(),
                    (boxes[i + 2] * sx).toInt(), (boxes[i + 3] * sy).toInt())
    }

    /** True when (x, y) lies inside one of the non-empty boxes of controls 9 to 11. */
    private fun onDeck(x: Float, y: Float) =
        (9..11).any { control ->
            box(control).run { width() > 0 && contains(x.toInt(), y.toInt()) }
        }

    private fun button(control: Int, art: ControlArt, shape: ControlArt.Shape, label: LabelPicture,
                       onState: (Boolean) -> Unit) =
        control to ImageButton(art, shape, label, REACH, onState, box(control))

    private fun holds(bit: Int): (Boolean) -> Unit =
        { held -> otherBits = if (held) otherBits or bit else otherBits and bit.inv() }

    private fun rebuild() {
        val art = this.art
        // letGo runs before clear() so the old inputs are reset, and any held bits are sent as
        // released, before they are dropped.
        letGo(false)
        inputs.clear()
        // Without art or a measured width there is nothing to lay out; rebuild runs again from
        // show() or onSizeChanged.
        if (art == null || width == 0 || mode == TouchOverlay.MODE_NONE) return
        val selectCore = LabelPicture(selectWord, art.wordPaint, WORD_SHARE)
        val startCore = LabelPicture(startWord, art.wordPaint, WORD_SHARE)
        val startButton = button(TouchOverlay.START, art, ControlArt.Shape.WIDE, startCore, holds(DsButton.START))
        if (mode == TouchOverlay.MODE_TALK) {
            inputs.add(startButton)
            // In edit mode every control shows a plain outline; the grabbed one later switches to
            // a move or size colour.
            if (edit != 0) startButton.second.showBoundingRectangle(OUTLINE)
            return
        }

        inputs.add(TouchOverlay.FACE to FaceButtons(art, arrayOf(
            art.icon("button_a"), art.icon("button_b"), art.icon("button_x"), art.icon("button_y"),
        ), { faceBits = it }, box(TouchOverlay.FACE)))
        inputs.add(button(TouchOverlay.L, art, ControlArt.Shape.WIDE, art.icon("button_l"), holds(DsButton.L)))
        inputs.add(button(TouchOverlay.R, art, ControlArt.Shape.WIDE, art.icon("button_r"), holds(DsButton.R)))
        inputs.add(button(TouchOverlay.SELECT, art, ControlArt.Shape.WIDE, selectCore, holds(DsButton.SELECT)))
        inputs.add(startButton)
        if (showGear) inputs.add(button(TouchOverlay.GEAR, art, ControlArt.Shape.ROUND, art.icon("cog")) {
            // Releasing the gear opens the settings
            if (gear && !it) TouchOverlay.nativeGear()
            gear = it
        })

        if (mode != TouchOverlay.MODE_MENU && mode != TouchOverlay.MODE_EVENT) {
            inputs.add(button(TouchOverlay.LOCK, art, ControlArt.Shape.ROUND, art.icon("target")) { lockOn = it })
            inputs.add(TouchOverlay.STICK to Joystick(art,
                { x, y -> !onDeck(x, y) }, { held, x, y -> stickHeld = held; stickX = x; stickY = y }, box(TouchOverlay.STICK)))
        } else inputs.add(TouchOverlay.DPAD to DPad(art, { dpadBits = it }, box(TouchOverlay.DPAD)))
        if (edit != 0) for ((_, input) in inputs) input.showBoundingRectangle(OUTLINE)
    }

    /** Send the current look of the buttons/stick to the engine, buzzing on a fresh press. */
    private fun publish() {
        val bits = faceBits or dpadBits or otherBits
        // A press is new when any bit is set now that was clear last time, or when lock turns on,
        // e.g. said 0b01 and now 0b11 gives 0b10, which is nonzero, so it buzzes. Going from 0b11
        // back to 0b01 sends but does not buzz.
        val newPress = ((bits and saidBits.inv()) != 0) || (lockOn && !saidLock)
        // No change since the last send means no native call and no redraw.
        if (bits == saidBits && lockOn == saidLock && stickHeld == saidHeld &&
            stickX == saidX && stickY == saidY
        ) return
        saidBits = bits
        saidLock = lockOn
        saidHeld = stickHeld
        saidX = stickX
        saidY = stickY
        if (newPress && vibration) vibrator?.takeIf { it.hasVibrator() }?.vibrate(tick)
        TouchOverlay.nativeHeld(bits, stickHeld, stickX, stickY, lockOn)
        invalidate()
    }

    /**
     * The state last passed to nativeHeld, compared against in publish() to skip repeats.
     */
    private var saidBits = 0
    private var saidLock = false
    private var saidHeld = false
    private var saidX = 0f
    private var saidY = 0f

    /** Forward one finger to the engine, tagged with the device it came from. */
    private fun forward(event: MotionEvent, index: Int, action: Int) {
        forwardedDevice = event.deviceId
        // Position is sent as a fraction of the view size; max(width, 1) avoids a divide by zero
        // before layout. Pressure is capped at 1.
        SDLActivity.onNativeTouch(event.deviceId, event.getPointerId(index), action,
            event.getX(index) / max(width, 1), event.getY(index) / max(height, 1),
            event.getPressure(index).coerceAtMost(1f))
    }

    /** Move every forwarded finger (MOVE batches carry all pointers, not just the one that moved). */
    private fun moveForwarded(event: MotionEvent) {
        for (i in 0 until event.pointerCount) {
            if (event.getPointerId(i) in forwarded) forward(event, i, MotionEvent.ACTION_MOVE)
        }
    }

    private fun cancel(event: MotionEvent) {
        for (i in 0 until event.pointerCount) {
            val id = event.getPointerId(i)
            // Only fingers that were forwarded are cancelled to the engine, and they leave the set
            // so later events ignore them.
            if (forwarded.remove(id)) forward(event, i, MotionEvent.ACTION_CANCEL)
        }
        gear = false
        for ((_, input) in inputs) input.reset()
    }

    private fun onPlay(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // The first input that claims the down touch takes it and the finger is not
                // forwarded; otherwise it is tracked as forwarded.
                for ((_, input) in inputs) if (input.onTouch(event)) return
                val i = event.actionIndex
                forwarded.add(event.getPointerId(i))
                forward(event, i, event.actionMasked)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = event.actionIndex
                // A forwarded finger goes to the engine only; any other release goes to every
                // input so the one holding that finger can let go.
                if (forwarded.remove(event.getPointerId(i))) forward(event, i, event.actionMasked)
                else for ((_, input) in inputs) input.onTouch(event)
            }
            MotionEvent.ACTION_MOVE -> {
                for ((_, input) in inputs) input.onTouch(event)
                moveForwarded(event)
            }
            MotionEvent.ACTION_CANCEL -> cancel(event)
        }
    }

    private fun onEdit(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = event.actionIndex
                val x = event.getX(i)
                val y = event.getY(i)
                // While a drag is active, grabbed is that same control, so the check below sends
                // any extra finger to the engine instead of starting a second drag. The joystick
                // is grabbed by its box rather than by isInside.
                val grabbed = editing ?: inputs.firstOrNull { (_, input) ->
                    if (input is Joystick) input.isOnBox(x, y) else input.isInside(x, y)
                }
                if (grabbed != null && editing == null) {
                    editing = grabbed
                    editingFrom = grabbed.second.boundingRectangle()
                    editingPointer = event.getPointerId(i)
                    lastX = x
                    lastY = y
                    grabbed.second.showBoundingRectangle(if (edit == EDIT_SIZE) OUTLINE_SIZE else OUTLINE_MOVE)
                    invalidate()
                } else {
                    forwarded.add(event.getPointerId(i))
                    forward(event, i, event.actionMasked)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = event.actionIndex
                val id = event.getPointerId(i)
                if (forwarded.remove(id)) forward(event, i, event.actionMasked)
                else if (id == editingPointer) place()
            }
            MotionEvent.ACTION_MOVE -> {
                val input = editing?.second
                if (input != null) {
                    val idx = event.findPointerIndex(editingPointer)
                    if (idx >= 0) {
                        // Each delta is truncated to whole pixels.
                        val dx = (event.getX(idx) - lastX).toInt()
                        val dy = (event.getY(idx) - lastY).toInt()
                        if (edit == EDIT_SIZE) {                 // the larger axis of the drag sets the growth
                            // The larger axis of the drag is used, e.g. dx 12 and dy -5 give grow
                            // 12. The last point is only advanced once growth happens, so
                            // sub-pixel motion adds up across events.
                            val grow = if (abs(dx) > abs(dy)) dx else dy
                            if (grow != 0) {
                                input.resizeBy(grow, width, height, minSize)
                                lastX = event.getX(idx)
                                lastY = event.getY(idx)
                            }
                        } else if (dx != 0 || dy != 0) {
                            input.moveBy(dx, dy, width, height)
                            // Advancing by the truncated delta rather than to the finger keeps the
                            // fraction, e.g. finger at 103.7 from 100 moves 3 and lastX becomes
                            // 103, leaving 0.7 for the next event.
                            lastX += dx
                            lastY += dy
                        }
                        invalidate()
                    }
                }
                moveForwarded(event)
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture still commits the control where it was dragged, then
                // releases forwarded fingers and resets the inputs.
                place()
                cancel(event)
            }
        }
    }

    private fun freeAt(box: Rect, except: Input): Boolean {
        // A spot is free when it lies wholly inside the view and touches no other control's box.
        if (box.left < 0 || box.top < 0 || box.right > width || box.bottom > height) return false
        return inputs.all { (_, other) -> other === except || !Rect.intersects(box, other.boundingRectangle()) }
    }

    /** Move [input] to [prefer]'s corner if that is free, else to the free spot nearest its current place. */
    private fun makeWay(input: Input, prefer: Rect): Boolean {
        val size = input.boundingRectangle()
        val stay = Rect(prefer.left, prefer.top, prefer.left + size.width(), prefer.top + size.height())
        if (freeAt(stay, input)) { input.moveTo(stay.left, stay.top); return true }
        // The candidate grid step is a quarter of minSize, at least 1, e.g. 84 px gives 21.
        val step = max(minSize / 4, 1)
        val others = inputs.filter { it.second !== input }.map { it.second.boundingRectangle() }
        val xs = (0..(width - size.width()) step step).toMutableList()
        // Besides grid points, positions flush against each edge of every other control are tried,
        // so a control can land right next to another.
        others.forEach { o -> xs.add(o.left - size.width()); xs.add(o.right) }
        val ys = (0..(height - size.height()) step step).toMutableList()
        others.forEach { o -> ys.add(o.top - size.height()); ys.add(o.bottom) }
        var best: Rect? = null
        var bestCost = Long.MAX_VALUE
        for (y in ys) for (x in xs) {
            val r = Rect(x, y, x + size.width(), y + size.height())
            if (!freeAt(r, input)) continue
            val dx = (x - size.left).toLong()
            val dy = (y - size.top).toLong()
            // Squared distance from the current top-left picks the nearest free spot; Long keeps
            // the products from overflowing.
            val cost = dx * dx + dy * dy
            if (cost < bestCost) { bestCost = cost; best = r }
        }
        best ?: return false
        input.moveTo(best.left, best.top)
        return true
    }

    /** Resolve overlaps caused by placing [placed]; returns the pairs to save, or empty on failure. */
    private fun settle(placed: Input): List<Pair<Int, Input>> {
        val before = inputs.map { it.second to it.second.boundingRectangle() }
        val moved = mutableListOf<Pair<Int, Input>>()
        for ((id, other) in inputs) {
            if (other === placed) continue
            if (!Rect.intersects(placed.boundingRectangle(), other.boundingRectangle())) continue
            // Each overlapped control is first offered the dragged control's old corner, which
            // lets two controls trade places.
            if (makeWay(other, editingFrom)) { moved.add(id to other); continue }
            for ((input, from) in before) input.restore(from)   // jam: refuse the drop
            val made = placed.boundingRectangle()
            // Same width means the control was moved, so it returns to its old box. Otherwise it
            // was resized, so it keeps its new corner with the old size.
            if (made.width() == editingFrom.width()) placed.restore(editingFrom)
            else placed.restore(Rect(made.left, made.top,
                made.left + editingFrom.width(), made.top + editingFrom.height()))
            return emptyList()
        }
        return moved
    }

    private fun place() {
        val (id, input) = editing ?: return
        val moved = settle(input)
        val rect = input.boundingRectangle()
        // The inverse of box(): converts view pixels back to game units before saving.
        val sx = gameWidth / max(width, 1)
        val sy = gameHeight / max(height, 1)
        input.showBoundingRectangle(OUTLINE)
        editing = null
        editingPointer = -1
        TouchOverlay.nativeControlBox(id, rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy)
        for ((otherId, other) in moved) {
            val r = other.boundingRectangle()
            TouchOverlay.nativeControlBox(otherId, r.left * sx, r.top * sy, r.right * sx, r.bottom * sy)
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Edit mode does not call publish(), since no control state changes while arranging.
        if (edit != 0) onEdit(event)
        else {
            onPlay(event)
            publish()
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for ((_, input) in inputs) input.draw(canvas)
    }
}
