/*
 * Draws a pill-shaped outline and, while animating, a snake along that outline that grows, shrinks
 * and travels around it. Head and tail are fractions of the outline length held in pathStart and
 * pathEnd over a doubled range from 0 to 2; two infinite ValueAnimators change them every frame,
 * fixPathPoints wraps them, and onDraw cuts the range into two segments from pathMeasure. The
 * outline and its measure are rebuilt on size changes, the paint on colour or thickness changes.
 * startAnimation and stopAnimation switch between the moving snake and the full static outline.
 */
package io.brivenia.bondapp.shared.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.dpToPx
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ProgressChipButton
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Length of one sweep or rotation cycle, in milliseconds.
         */
        private const val DURATION: Long = 1000
        /**
         * Fraction of the outline both ends advance per rotation update, so travel speed follows
         * the frame rate rather than DURATION.
         */
        private const val ROTATION_STEP: Float = 0.01f
        /**
         * Smallest snake length as a fraction of the outline; also the starting gap between tail
         * and head.
         */
        private const val MIN_DISTANCE: Float = 0.08f
    }

    // animation
    private var pathStart: Float
    // Together with pathStart, an outline fraction in [0, 2); the part above 1 is drawn through
    // subPath2.
    private var pathEnd: Float
    // Current snake length derived from the sweep value, never below MIN_DISTANCE.
    private var size: Float
    // Flips on each sweep repeat; when set, the tail moves toward the head instead of the head
    // moving ahead.
    private var isInverted: Boolean = false
    // Stays true across detach so onAttachedToWindow can restart the animators.
    private var isAnimating: Boolean = false
    private val sweepAnimation: ValueAnimator
    private val rotateAnimation: ValueAnimator

    // drawing
    private lateinit var paint: Paint
    private lateinit var path: Path
    private lateinit var pathMeasure: PathMeasure
    // Two sub-paths let a snake that crosses the outline's start point be drawn as two pieces.
    private lateinit var subPath1: Path
    private lateinit var subPath2: Path

    @ColorInt
    var progressColor: Int = ContextCompat.getColor(context, R.color.colorAccent)
        set(progressColor) {
            // Equal values return early, skipping the paint rebuild and redraw.
            if (field == progressColor) {
                return
            }
            field = progressColor
            // createPaint reads the current colour and thickness, so the paint is rebuilt for the
            // change to show.
            paint = createPaint()
            invalidate()
        }

    var thickness: Float = 1.dpToPx().toFloat()
        set(thickness) {
            if (field == thickness) {
                return
            }
            field = thickness
            paint = createPaint()
            invalidate()
        }

    init {
        paint = createPaint()
        // measuredWidth and measuredHeight are still zero here, so this first path is degenerate;
        // onSizeChanged rebuilds it once the view has a size.
        path = createPath()
        pathMeasure = PathMeasure(path, false)
        subPath1 = Path()
        subPath2 = Path()

        context.obtainStyledAttributes(attrs, R.styleable.ProgressChipButton, 0, 0)
            .let { typedArray ->
                // Index 0: progress color, index 1: stroke thickness
                progressColor = typedArray.getColor(
                    0,
                    progressColor
                )
                thickness = typedArray.getDimension(1, thickness)
                typedArray.recycle()
            }

        pathStart = 0f
        pathEnd = pathStart + MIN_DISTANCE

        sweepAnimation = setupSweepAnimation()
        rotateAnimation = setupRotateAnimation()

        size = MIN_DISTANCE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // getSegment adds to its destination path, so both sub-paths are cleared before every
        // frame.
        subPath1.reset()
        subPath2.reset()

        when {
            isAnimating -> {
                // The first segment covers the range part between 0 and 1, the second the part
                // between 1 and 2 shifted back by 1; start 0.95 and end 1.05 draw 0.95 to 1 and 0
                // to 0.05.
                updateSubPath(subPath1, pointForFirstPath(pathStart), pointForFirstPath(pathEnd))
                canvas.drawPath(subPath1, paint)

                updateSubPath(subPath2, pointForSecondPath(pathStart), pointForSecondPath(pathEnd))
                canvas.drawPath(subPath2, paint)
            }
            else -> canvas.drawPath(path, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        path = createPath()
        // The measure is bound to one path object, so it is recreated along with the new path.
        pathMeasure = PathMeasure(path, false)
    }

    fun startAnimation() {
        isAnimating = true

        pathStart = 0f
        pathEnd = pathStart + MIN_DISTANCE

        // Rewinding both animators restarts their cycles from the beginning, and onAnimationStart
        // resets isInverted.
        sweepAnimation.currentPlayTime = 0
        sweepAnimation.start()

        rotateAnimation.currentPlayTime = 0
        rotateAnimation.start()
    }

    fun stopAnimation() {
        isAnimating = false
        // With isAnimating false, the redraw requested below draws the full static outline.
        rotateAnimation.end()
        sweepAnimation.end()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isAnimating) {
            startAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the per-frame callbacks but leaves isAnimating set, so the animation
        // resumes on reattach.
        rotateAnimation.cancel()
        sweepAnimation.cancel()
        super.onDetachedFromWindow()
    }

    private fun setupSweepAnimation(): ValueAnimator {
        return ValueAnimator
            .ofFloat(0f, 1f)
            .apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                        isInverted = !isInverted
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        isInverted = false
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        isInverted = false
                    }

                    override fun onAnimationStart(animation: Animator) {
                        isInverted = false
                    }
                })
                // size is the sweep value minus MIN_DISTANCE, floored at MIN_DISTANCE: 0.5 gives
                // 0.42, anything up to 0.16 gives 0.08. Normally the head moves to start plus
                // size; after a repeat, while the value runs back down, the tail is pulled to end
                // minus size so the snake shrinks from behind.
                addUpdateListener { animation ->
                    size = max(((animation.animatedValue as? Float) ?: 0f) - MIN_DISTANCE, MIN_DISTANCE)
                    when {
                        isInverted -> {
                            pathStart = abs(pathEnd - size)
                        }
                        else -> {
                            pathEnd = abs(pathStart + size)
                        }
                    }
                    fixPathPoints()
                    invalidate()
                }
                duration = DURATION
                interpolator = AccelerateDecelerateInterpolator()
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
            }
    }

    private fun setupRotateAnimation(): ValueAnimator {
        return ValueAnimator
            .ofFloat(0f, 360f)
            .apply {
                // Each update moves both ends forward by ROTATION_STEP, independent of the
                // animated angle.
                addUpdateListener {
                    pathStart += ROTATION_STEP
                    pathEnd += ROTATION_STEP
                    fixPathPoints()
                    invalidate()
                }
                duration = DURATION
                interpolator = LinearInterpolator()
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
            }
    }

    // Clamps negatives to 0 and wraps both ends into [0, 2). If wrapping puts the head behind the
    // tail, moving the tail down and the head up by 1 keeps the same outline points but restores
    // start below end: 1.95 and 2.05 wrap to 1.95 and 0.05, then become 0.95 and 1.05.
    private fun fixPathPoints() {
        pathStart = max(pathStart, 0f) % 2
        pathEnd = max(pathEnd, 0f) % 2
        if (pathStart > pathEnd) {
            pathStart -= 1f
            pathEnd += 1f
        }
    }

    // Maps the 1 to 2 half of the range onto the outline; positions below 1 clamp to its start.
    private fun pointForSecondPath(position: Float): Float {
        return min(max(position - 1, 0f), 1f)
    }

    // Clamps a position to the first pass, 0 to 1, so anything past 1 stops at the outline's end.
    private fun pointForFirstPath(position: Float): Float {
        return min(max(position, 0f), 1f)
    }

    // Turns fractions into distances along the outline; passing true makes each segment begin with
    // its own moveTo.
    private fun updateSubPath(subPath: Path, start: Float, end: Float) {
        pathMeasure.getSegment(
            start * pathMeasure.length,
            end * pathMeasure.length,
            subPath,
            true
        )
    }

    // Half the stroke width, inset from every edge so the stroke is not clipped at the view
    // bounds.
    private fun getOffset(): Float {
        return thickness / 2
    }

    private fun getTopBound(): Float {
        return 0 + getOffset()
    }

    private fun getBottomBound(): Float {
        return measuredHeight - getOffset()
    }

    private fun getRightBound(): Float {
        return measuredWidth - getOffset()
    }

    private fun getLeftBound(): Float {
        return 0 + getOffset()
    }

    private fun getUsableHeight(): Float {
        return measuredHeight - getOffset() * 2
    }

    private fun getUsableWidth(): Float {
        return measuredWidth - getOffset() * 2
    }

    // Half the inset height, so the rounded ends are semicircles spanning the full height.
    private fun getCircleRadius(): Float {
        return getUsableHeight() / 2
    }

    // Builds the outline clockwise: the top edge, a 180 degree arc from the top around the right
    // end, then a 180 degree arc from the bottom around the left end, with arcTo joining the
    // current point to each arc's start, and finally close.
    private fun createPath(): Path {
        return Path().apply {
            val startRound = getLeftBound() + getCircleRadius()
            val endRound = getUsableWidth() - getCircleRadius()

            moveTo(startRound, getTopBound())
            lineTo(endRound, getTopBound())
            arcTo(
                RectF(
                    endRound - getCircleRadius(),
                    getTopBound(),
                    getRightBound(),
                    getBottomBound()
                ),
                -90f,
                180f
            )
            lineTo(endRound, getBottomBound())
            arcTo(
                RectF(
                    getLeftBound(),
                    getTopBound(),
                    startRound + getCircleRadius(),
                    getBottomBound()
                ),
                90f,
                180f
            )
            close()
        }
    }

    private fun createPaint(): Paint {
        // The stroke style draws only the outline, and round caps give the snake's ends rounded
        // tips.
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = progressColor
            style = Paint.Style.STROKE
            strokeWidth = thickness
            strokeCap = Paint.Cap.ROUND
        }
    }
}
