/*
 * Shows a looping Lottie key animation above a preview view and switches between two modes. At
 * construction it preloads all three animations into a cache, then shows the first. Showing one
 * pauses playback, swaps the composition, sizes it and positions it with an image matrix once the
 * view has a size, then fades it in and plays. In PRIMARY mode, next and previous go to the
 * preview view as button taps. In SECONDARY mode they cycle the animations, which are shown zoomed
 * and shifted down. Buttons and horizontal swipes both call onNextInteraction and
 * onPreviousInteraction, which setupActions fills in.
 */
package io.brivenia.bondapp.modules.mate.details

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable

import io.brivenia.bondapp.databinding.ViewMateDetailsHeaderBinding

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs
import kotlin.math.max

import brivenia.io.bondcommons.BondLogger

class MateDetailsHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding: ViewMateDetailsHeaderBinding =
        ViewMateDetailsHeaderBinding.inflate(LayoutInflater.from(context), this, true)

    private enum class Mode { PRIMARY, SECONDARY }
    /**
     * Starts as PRIMARY, so an early setMode to PRIMARY returns at once and applies no viewport.
     */
    private var currentMode: Mode = Mode.PRIMARY

    /**
     * Each name is both the asset path lottie/<name>.json and a compositionCache key, and list
     * order sets the next/previous cycle.
     */
    private val animationNames = listOf(
        "key-1-flash-sb",
        "key-2-flash-sb",
        "key-3-flash-sb"
    )

    /**
     * Filled asynchronously by preloadAllAnimations; showAnimation loads from assets when a name
     * is missing here.
     */
    private val compositionCache = mutableMapOf<String, LottieComposition>()
    private var currentAnimationIndex = 0

    /**
     * The Y value is the fraction of the composition height scrolled off the top, and zoom
     * multiplies the view width.
     */
    private var viewportYPrimary   = 0.0f
    private val viewportYSecondary = 0.42f
    private val zoomPrimary        = 1.0f
    private val zoomSecondary      = 1.3f

    /**
     * At density 2.0 this gives 326 px in PRIMARY and (326 * 1.3).toInt() = 423 px in SECONDARY.
     */
    private val baseWidthDp = 163 // Base width in DP, will be converted to pixels
    private val viewportAnimationDurationMs = 300L
    private val fadeInDurationMs = 150L

    /**
     * Null until setupActions runs, so taps and swipes before then do nothing.
     */
    var onNextInteraction: (() -> Unit)? = null
    var onPreviousInteraction: (() -> Unit)? = null

    init {
        binding.topGradientView.isVisible = false
        setupLottie()
        setupGradients()
        setupButtons()
        // The first key appears only after every preload has either succeeded or failed.
        preloadAllAnimations {
            showKey(0, animated = false)
        }
        setupAnimationContainerGestures()
    }

    fun showKey(index: Int, animated: Boolean = true) {
        // Out-of-range indices are ignored and leave currentAnimationIndex unchanged.
        if (index < 0 || index >= animationNames.size) return
        val name = animationNames[index]
        currentAnimationIndex = index
        showAnimation(name, restart = true)
    }

    fun setMode(forSegment: Int, animated: Boolean = true) {
        // Segment 1 maps to SECONDARY and every other value to PRIMARY.
        setMode(if (forSegment == 1) Mode.SECONDARY else Mode.PRIMARY, animated)
    }

    fun setupActions(
        onUserNextInteraction: (() -> Unit)?,
        onPreviousInteraction: (() -> Unit)?
    ) {
        val count = animationNames.size

        // Replaces any earlier handler, and the caller's callback runs after the local step in
        // both modes.
        this.onNextInteraction = {
            if (currentMode == Mode.PRIMARY) {
                // In PRIMARY mode, next goes to the preview view as button 1 and previous as
                // button 2.
                binding.mgfxPreviewView.handleButton(1, true)
            } else {
                // Move to next logo
                showKey((currentAnimationIndex + 1 + count) % count, animated = true)
            }
            onUserNextInteraction?.invoke()
        }

        this.onPreviousInteraction = {
            if (currentMode == Mode.PRIMARY) {
                binding.mgfxPreviewView.handleButton(2, true)
            } else {
                // Adding count keeps the left side non-negative because Kotlin's % keeps the
                // dividend's sign: with 3 keys, previous from 0 gives (0 - 1 + 3) % 3 = 2, and
                // next from 2 gives 0.
                showKey((currentAnimationIndex - 1 + count) % count, animated = true)
            }
            onPreviousInteraction?.invoke()
        }
    }

    /**
     * Simulates a tap on the given MGFX preview button
     */
    fun simulateButtonTap(button: Int) {
        binding.mgfxPreviewView.handleButton(button, true)
    }

    /**
     * Initialize MGFX UI - selects the first channel
     */
    fun initializeMGFX() {
        binding.mgfxPreviewView.setChannelSelected(0)
    }

    fun setChannelSelected(channel: Int) {
        binding.mgfxPreviewView.setChannelSelected(channel)
    }

    fun setChannelLabel(channel: Int, label: String) {
        binding.mgfxPreviewView.setChannelLabel(channel, label)
    }

    fun toggleChannelVisibility(isEnable: Boolean) {
        // A disabled state shows the blur overlay over the channels.
        binding.blurOverlay.visibility = if (!isEnable) View.VISIBLE else View.GONE
    }

    // Private only control

    private fun setMode(mode: Mode, animated: Boolean = true) {
        // A repeated call with the same mode changes nothing, including the viewport.
        if (mode == currentMode) return
        currentMode = mode

        when (mode) {
            Mode.PRIMARY -> {
                binding.mgfxPreviewView.isVisible = true
                applyViewport(viewportYPrimary, zoomPrimary, animated)
            }
            Mode.SECONDARY -> {
                binding.mgfxPreviewView.isVisible = false
                applyViewport(viewportYSecondary, zoomSecondary, animated)
            }
        }
        // The top gradient shows only in SECONDARY; init hides it to match the starting PRIMARY
        // mode.
        binding.topGradientView.isVisible = (mode == Mode.SECONDARY)
    }

    private fun applyViewport(yFraction: Float, zoom: Float, animated: Boolean = false) {
        val density = resources.displayMetrics.density
        val baseWidthPx = (baseWidthDp * density).toInt()
        val finalWidth = (baseWidthPx * zoom).toInt()
        
        val lp = binding.lottieView.layoutParams
        // The target width is set at once, even when animated; the animated path then rewrites it
        // on every frame.
        lp.width = finalWidth
        binding.lottieView.layoutParams = lp

        if (animated) {
            animateViewportWithZoom(yFraction, zoom)
        } else {
            // Setting layoutParams requests a layout, so the matrix is computed after the view has
            // its new size.
            binding.lottieView.doOnLayout { applyViewportMatrix(yFraction, zoom) }
        }
    }

    private fun applyViewportMatrix(yFraction: Float, zoom: Float) {
        // Without a loaded composition there are no bounds to fit, so nothing happens.
        val drawable = binding.lottieView.composition ?: return
        val vw = binding.lottieView.width.toFloat()
        val vh = binding.lottieView.height.toFloat()
        if (vw <= 0f || vh <= 0f) return

        val bounds = drawable.bounds
        val cw = bounds.width().toFloat()
        val ch = bounds.height().toFloat()

        // The larger ratio makes the composition cover the view on both axes. For a 326x300 view
        // and a 200x400 composition the scales are 1.63 and 0.75, so 1.63 is used: tx = 0, and
        // with yFraction 0.42, ty = -(0.42 * 400) * 1.63 ≈ -273.8.
        val baseScale = max(vw / cw, vh / ch)
        val finalScale = baseScale

        val m = Matrix()
        m.postScale(finalScale, finalScale)

        val tx = (vw - cw * finalScale) / 2f
        // Moves the content up by yFraction of its height in scaled pixels, so 0 keeps the top
        // edge aligned.
        val ty = (-yFraction * ch) * finalScale
        m.postTranslate(tx, ty)

        binding.lottieView.imageMatrix = m
    }

    private fun animateViewportWithZoom(targetYFraction: Float, targetZoom: Float) {
        val density = resources.displayMetrics.density
        val baseWidthPx = (baseWidthDp * density).toInt()
        // The start zoom comes from the current measured width, e.g. 423 / 326 ≈ 1.3 when leaving
        // SECONDARY at density 2.0.
        val startZoom = binding.lottieView.width.toFloat() / baseWidthPx
        
        // Over 300 ms with deceleration, the width moves from the start zoom to the target while
        // the vertical fraction uses the target from the first frame.
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = viewportAnimationDurationMs
            interpolator = DecelerateInterpolator()
            addUpdateListener { va ->
                val f = va.animatedValue as Float
                
                // Animate zoom
                val currentZoom = startZoom + (targetZoom - startZoom) * f
                val lp = binding.lottieView.layoutParams
                lp.width = (baseWidthPx * currentZoom).toInt()
                // Each frame sets a new width, which requests another layout.
                binding.lottieView.layoutParams = lp
                
                // Animate viewport matrix
                applyViewportMatrix(targetYFraction, currentZoom)
            }
        }.start()
    }


    private fun setupLottie() {
        binding.lottieView.apply {
            // MATRIX scale type makes the view use the imageMatrix from applyViewportMatrix, and
            // alpha 0 hides it until fadeInAndPlay.
            scaleType = ImageView.ScaleType.MATRIX
            setClipToCompositionBounds(false)
            alpha = 0f
            // Do not set width here; it will be set in applyViewport() based on DP -> px
        }
    }


    private fun preloadAllAnimations(onComplete: () -> Unit) {
        if (animationNames.isEmpty()) {
            onComplete(); return
        }
        // Counts finished loads of either outcome, so onComplete runs once, when the third of
        // three results arrives.
        val pending = AtomicInteger(0)
        val total = animationNames.size
        fun doneOne() { if (pending.incrementAndGet() == total) onComplete() }

        animationNames.forEach { name ->
            LottieCompositionFactory.fromAsset(context, "lottie/$name.json")
                .addListener { composition ->
                    compositionCache[name] = composition
                    doneOne()
                }
                .addFailureListener {
                    BondLogger.logError("Failed to preload animation $name: ${it.message}")
                    doneOne()
                }
        }
    }

    private fun showAnimation(named: String, restart: Boolean = true) {
        // Pausing first stops the old composition from running while it is replaced.
        binding.lottieView.pauseAnimation()

        compositionCache[named]?.let { composition ->
            binding.lottieView.setComposition(composition)
            if (restart) binding.lottieView.progress = 0f
            binding.lottieView.repeatCount = LottieDrawable.INFINITE

            // A cached composition is set synchronously, so the viewport can be fitted straight
            // away.
            applyViewportWhenReady()
            return
        }

        // The fallback loads asynchronously, and the listener fits the viewport once loading
        // completes.
        binding.lottieView.setAnimation("lottie/$named.json")
        if (restart) binding.lottieView.progress = 0f
        binding.lottieView.repeatCount = LottieDrawable.INFINITE
        // Clearing earlier listeners stops an older pending load from also fitting and fading the
        // view.
        binding.lottieView.removeAllLottieOnCompositionLoadedListener()
        binding.lottieView.addLottieOnCompositionLoadedListener {
            applyViewportWhenReady()
        }
    }

    private fun applyViewportWhenReady() {
        if (binding.lottieView.width > 0 && binding.lottieView.height > 0) {
            applyViewport(
                yFraction = if (currentMode == Mode.PRIMARY) viewportYPrimary else viewportYSecondary,
                zoom = if (currentMode == Mode.PRIMARY) zoomPrimary else zoomSecondary,
                animated = false
            )
            fadeInAndPlay()
        } else {
            // Without a size yet, this waits for the first global layout that gives width and
            // height, then removes itself so it runs only once.
            binding.lottieView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (binding.lottieView.width > 0 && binding.lottieView.height > 0) {
                        binding.lottieView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val yf = if (currentMode == Mode.PRIMARY) viewportYPrimary else viewportYSecondary
                        val z  = if (currentMode == Mode.PRIMARY) zoomPrimary else zoomSecondary
                        applyViewport(yf, z, animated = false)
                        fadeInAndPlay()
                    }
                }
            })
        }
    }

    private fun fadeInAndPlay() {
        // Playback starts only after the 150 ms fade. Once alpha is already 1, the fade shows no
        // visible change before playing.
        binding.lottieView.animate().alpha(1f).setDuration(fadeInDurationMs).withEndAction {
            binding.lottieView.playAnimation()
        }.start()
    }

    private fun setupButtons() {
        binding.leftButton.setOnClickListener {
            onPreviousInteraction?.invoke()
        }
        binding.rightButton.setOnClickListener {
            onNextInteraction?.invoke()
        }
    }

    /**
     * A swipe needs more than 50 px of horizontal travel and more than twice the vertical travel:
     * dx -60 with dy 25 counts as next, but dy 35 (limit 70) does not.
     */
    private val swipeThresholdPx = 50
    private val swipeHorizontalRatio = 2
    private var touchStartX = 0f
    private var touchStartY = 0f
    private var isSwiping = false


    private fun setupAnimationContainerGestures() {
        binding.animationContainer.setOnTouchListener { _, event ->
            handleSwipeGesture(event)
        }
    }

    private fun handleSwipeGesture(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = event.x
                touchStartY = event.y
                isSwiping = false
                // Consuming DOWN claims the gesture so that MOVE and UP reach this listener.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - touchStartX
                val deltaY = event.y - touchStartY
                
                if (!isSwiping && abs(deltaX) > swipeThresholdPx && abs(deltaX) > abs(deltaY) * swipeHorizontalRatio) {
                    // Fires at most one action per gesture, however far the finger keeps moving.
                    isSwiping = true
                    // Stops ancestors such as scroll containers from taking over the rest of the
                    // swipe.
                    parent?.requestDisallowInterceptTouchEvent(true)
               
                    // A leftward swipe (negative deltaX) means next, and a rightward one means
                    // previous.
                    if (deltaX < 0) {
                        onNextInteraction?.invoke()
                    } else {
                        onPreviousInteraction?.invoke()
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Gives interception back to the parent when the gesture ends.
                parent?.requestDisallowInterceptTouchEvent(false)
                isSwiping = false
                return true
            }
        }
        // Other actions are not consumed.
        return false
    }

    private fun setupGradients() {
        // Gradient visibility is toggled in setMode()
    }
}
