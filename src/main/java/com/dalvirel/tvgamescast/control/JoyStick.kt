/*
 * Draws a round pad with a knob that follows the finger, and turns touches into direction commands
 * and taps for a JoyStickListener. onTouchEvent passes every event to the GestureDetector first,
 * which reports single and double taps. It then moves the knob offset (dx, dy), clamped to the pad
 * rim, and calls onMove only when the chosen direction changes. Lifting or cancelling recentres
 * the knob and clears lastCommand, so the next drag reports its direction again, and invalidate()
 * makes onDraw repaint from the same offset.
 */
package com.dalvirel.tvgamescast.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class JoyStick @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface JoyStickListener {
        fun onMove(joyStick: JoyStick, command: String)
        fun onTap()
        fun onDoubleTap()
    }

    private var listener: JoyStickListener? = null
    private val padPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private var dx = 0f
    private var dy = 0f
    private var lastCommand: String? = null

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener?.onTap()
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener?.onDoubleTap()
            return true
        }
    })

    fun setListener(listener: JoyStickListener) {
        this.listener = listener
    }

    /**
     * Both radii follow the view's shorter side; for a 300 x 300 view the knob radius is 50 and
     * the pad radius is 150 - 25 = 125.
     */
    private val knobRadius get() = minOf(width, height) / 6f
    private val padRadius get() = minOf(width, height) / 2f - knobRadius / 2f

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(width / 2f, height / 2f, padRadius, padPaint)
        canvas.drawCircle(width / 2f + dx, height / 2f + dy, knobRadius, knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                dx = event.x - width / 2f
                dy = event.y - height / 2f
                val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // Scales the offset onto the rim without changing its direction, so (200, 0) with
                // a 125 pad becomes (125, 0); dist keeps its unclamped value for the dead-zone
                // test below.
                if (dist > padRadius && dist > 0f) {
                    dx *= padRadius / dist
                    dy *= padRadius / dist
                }
                // Dead zone: within 20% of the pad radius (25 px for a 125 px pad) no direction is
                // reported, and lastCommand is cleared so leaving the zone reports again.
                if (dist < padRadius * 0.2f) {
                    lastCommand = null
                } else {
                    // The larger axis wins and a tie goes to the vertical; screen y grows
                    // downwards, so a positive dy is DOWN.
                    val command = if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx > 0) "RIGHT" else "LEFT"
                    } else {
                        if (dy > 0) "DOWN" else "UP"
                    }
                    if (command != lastCommand) {
                        lastCommand = command
                        listener?.onMove(this, command)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dx = 0f
                dy = 0f
                lastCommand = null
            }
        }
        invalidate()
        return true
    }
}
