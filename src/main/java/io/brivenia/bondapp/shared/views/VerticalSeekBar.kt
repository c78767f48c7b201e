/*
 * Turns a stock seek bar upright by swapping width and height on the way into measuring and
 * sizing. The superclass therefore lays out a horizontal bar as long as this view is tall, and
 * onDraw rotates the canvas to draw it upright. Touches are handled here instead of by the
 * superclass: each pointer y becomes a progress, which is set with the listener detached and then
 * reported to the listener as a user change.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import kotlin.math.roundToInt

/**
 * A SeekBar standing upright: 0 at the bottom, max at the top. It measures and draws itself as a
 * horizontal SeekBar turned by -90 degrees, and maps touches along its height to the progress.
 */
class VerticalSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    /**
     * Kept here so trackTo can detach the listener, reattach it and call it itself.
     */
    private var changeListener: OnSeekBarChangeListener? = null

    override fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener?) {
        changeListener = listener
        super.setOnSeekBarChangeListener(listener)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        // After the -90 degree turn, this shift puts the superclass's x = 0 at the bottom edge and
        // x = height at the top, so progress 0 is drawn at the bottom.
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                changeListener?.onStartTrackingTouch(this)
                trackTo(event.y)
            }
            MotionEvent.ACTION_MOVE -> trackTo(event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                trackTo(event.y)
                isPressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                changeListener?.onStopTrackingTouch(this)
            }
        }
        return true
    }

    private fun trackTo(y: Float) {
        val value = progressAt(y)
        if (value != progress) {
            // Setting progress with the listener attached would also call it with fromUser false.
            // Detaching it first leaves only the call below, which passes true.
            super.setOnSeekBarChangeListener(null)
            progress = value
            super.setOnSeekBarChangeListener(changeListener)
            changeListener?.onProgressChanged(this, progress, true)
        }
        // Runs the size path again, swapped by the override, so the superclass places the thumb
        // for the new progress.
        onSizeChanged(width, height, 0, 0)
    }

    private fun progressAt(y: Float): Int {
        val available = height - paddingTop - paddingBottom
        if (available <= 0) return progress
        // Example: height 200 and paddings 10 give available 180. A touch at y = 100 gives (190 -
        // 100) / 180 = 0.5, which is 50 for max 100. A touch above the top padding clamps to 1,
        // which is max.
        val fraction = ((height - paddingBottom - y) / available).coerceIn(0f, 1f)
        return (fraction * max).roundToInt()
    }
}
