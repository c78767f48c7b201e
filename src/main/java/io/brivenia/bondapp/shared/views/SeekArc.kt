/*
 * Draws a grey track arc, a progress arc over it and a thumb, and maps touch angles back to a
 * progress value. Setting progress or max clamps the value and redraws. A change of progress,
 * whether set from code or made by dragging, reaches the listener once, and fromUser tells which
 * it was. onDraw and progressFromTouch compute the centre the same way, so the angle read from a
 * touch matches the angle drawn. The listener is told when a drag starts and when it stops.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A circular slider: an arc of [SWEEP_ANGLE] degrees, open at the bottom, filled from its left
 * end up to [progress] out of [max], with a round thumb at the end of the fill. Dragging along the
 * arc changes the progress and reports it to the [OnSeekArcChangeListener].
 */
class SeekArc @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnSeekArcChangeListener {
        fun onProgressChanged(seekArc: SeekArc?, progress: Int, fromUser: Boolean)
        fun onStartTrackingTouch(seekArc: SeekArc?)
        fun onStopTrackingTouch(seekArc: SeekArc?)
    }

    private var listener: OnSeekArcChangeListener? = null

    /**
     * Kept at 1 or more, so the division by max in onDraw never divides by zero. Lowering max
     * below the current progress pulls progress down through its setter, which notifies the
     * listener with fromUser false; for example, max 50 with progress 80 gives progress 50.
     */
    var max: Int = 100
        set(value) {
            field = value.coerceAtLeast(1)
            if (progress > field) progress = field
            invalidate()
        }

    // Backing value of [progress]; kept apart so the setter can tell a change from a repeat.
    private var progressValue = 0

    /**
     * Setting it from code clamps the value into 0..max and reports it to the listener with
     * fromUser false, but only when the clamped value differs from the current one.
     */
    var progress: Int
        get() = progressValue
        set(value) {
            updateProgress(value, false)
        }

    var thumbTintList: ColorStateList? = null
        set(value) {
            field = value
            invalidate()
        }

    var progressTintList: ColorStateList? = null
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    /**
     * Pixel sizes from 4 dp and 10 dp at the screen's density.
     */
    private val arcWidth = 4 * density
    private val thumbRadius = 10 * density
    private val arcRect = RectF()

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = arcWidth
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = arcWidth
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    fun setOnSeekArcChangeListener(listener: OnSeekArcChangeListener?) {
        this.listener = listener
    }

    /**
     * Redraws on every call but calls onProgressChanged only when the clamped value changes, so
     * repeated moves over the same spot don't reach the listener again.
     */
    private fun updateProgress(value: Int, fromUser: Boolean) {
        val newProgress = value.coerceIn(0, max)
        val changed = newProgress != progressValue
        progressValue = newProgress
        invalidate()
        if (changed) {
            listener?.onProgressChanged(this, newProgress, fromUser)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The arc fits the smaller of the padded sides, and the radius leaves room for the thumb,
        // so the thumb stays inside the view at any angle. Nothing is drawn while the view has no
        // space.
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0) return
        val radius = size / 2 - thumbRadius
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)

        // A float sweep: progress 50 of 100 gives 135 degrees. The thumb then sits at 135 + 135 =
        // 270, straight up, because canvas angles run clockwise from three o'clock.
        val progressSweep = SWEEP_ANGLE * progressValue / max
        val state = drawableState
        // Colors are taken for the current drawable state, dark grey when there is no tint; the
        // thumb falls back to the progress color.
        progressPaint.color = progressTintList?.getColorForState(state, Color.DKGRAY) ?: Color.DKGRAY
        thumbPaint.color = thumbTintList?.getColorForState(state, progressPaint.color) ?: progressPaint.color

        // The full track is drawn first, so the progress arc covers its start.
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint)
        canvas.drawArc(arcRect, START_ANGLE, progressSweep, false, progressPaint)

        val thumbAngle = Math.toRadians((START_ANGLE + progressSweep).toDouble())
        canvas.drawCircle(
            centerX + radius * cos(thumbAngle).toFloat(),
            centerY + radius * sin(thumbAngle).toFloat(),
            thumbRadius,
            thumbPaint
        )
    }

    /**
     * Changes such as pressed or disabled trigger a redraw, so the colors for the new state are
     * applied.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled arc returns false and doesn't receive the rest of the gesture.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                progressFromTouch(event.x, event.y)?.let { updateProgress(it, true) }
            }
            // A move into the gap at the bottom gives null and leaves progress where it was.
            MotionEvent.ACTION_MOVE -> progressFromTouch(event.x, event.y)?.let { updateProgress(it, true) }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                listener?.onStopTrackingTouch(this)
            }
        }
        // Returning true for every action keeps the later events of the gesture coming to this
        // view.
        return true
    }

    /**
     * The progress for a touch at (x, y), or null when the touch is in the gap below the arc.
     */
    private fun progressFromTouch(x: Float, y: Float): Int? {
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // Only the angle around the centre counts, not the distance, so a touch anywhere in the
        // view is read. A touch straight above the centre gives atan2 -90; minus 135 is -225, plus
        // 360 is 135, so progress is 135 / 270 * 100 = 50. A touch straight below gives 315, which
        // is past 270, so the result is null.
        var angle = Math.toDegrees(atan2((y - centerY).toDouble(), (x - centerX).toDouble())) - START_ANGLE
        if (angle < 0) angle += 360
        if (angle > SWEEP_ANGLE) return null
        return (angle / SWEEP_ANGLE * max).roundToInt()
    }

    companion object {
        /**
         * 135 degrees is at the lower left in canvas angles, and 270 degrees clockwise from there
         * ends at 45, the lower right, leaving a 90-degree gap at the bottom.
         */
        private const val START_ANGLE = 135f
        private const val SWEEP_ANGLE = 270f
    }
}
