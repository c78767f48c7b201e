/*
 * Provides a vertical two-thumb range picker that wraps a Material RangeSlider and shows each
 * thumb's label as a percentage. Callers call setup with the public range, step and minimum gap,
 * then read or write values as whole public numbers. The inner slider instead runs on a stretched
 * internal grid where each thumb has its own travel, offset by the gap. The change listener clamps
 * and separates the thumbs, writes them back through currentValues and reports converted values.
 * The measure and size callbacks set the inner slider's layout width from this view's height.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.slider.RangeSlider
import io.brivenia.bondapp.databinding.ViewVerticalRangeSliderBinding
import io.reactivex.disposables.Disposable
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class VerticalRangeSlider @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Defaults used by the derived properties and conversions until setup replaces them.
     */
    private var valueFrom: Float = 0f
    private var valueTo: Float = 100f
    private var stepSize: Float = 1f
    private var minSeparation: Float = 10f

    /**
     * Internal slider positions, upper thumb first; the initializer bypasses the setter, while
     * later assignments are mirrored into the slider, which the change listener relies on to push
     * corrected positions back.
     */
    private var currentValues = mutableListOf(0f, 10f)
        set(value) {
            field = value
            binding.rangeSlider.values = value
        }

    /**
     * Indexed by up and down, so each thumb converts through its own mapping, the lower one offset
     * by the separation.
     */
    private val denormalize = listOf<(Float) -> Int>(::denormalizeUpper, ::denormalizeLower)
    private val normalize = listOf<(Int) -> Float>(::normalizeUpper, ::normalizeLower)
    val binding =
        ViewVerticalRangeSliderBinding.inflate(LayoutInflater.from(context), this, true)
    val up: Int = 0
    val down: Int = 1

    private val span: Float
        get() = valueTo - valueFrom

    /**
     * With span 100 and minSeparation 10 the gcd is 10, giving gridFactor 10, internalTo 1000,
     * internalSeparation 100 and scale 9.
     */
    private val gridFactor: Float
        get() = span / gcd(span, minSeparation)

    private val internalTo: Float
        get() = valueFrom + span * gridFactor

    private val internalSeparation: Float
        get() = minSeparation * gridFactor

    /**
     * Internal units per public unit: in that example the upper thumb travels 0 to 900, and 900 /
     * 9 gives 100.
     */
    private val scale: Float
        get() = (span - minSeparation) / gcd(span, minSeparation)

    var disposable: Disposable? = null

    /**
     * Reads convert currentValues each time, so the stored field only keeps the last assignment;
     * setting converts to internal positions and moves the thumbs.
     */
    var values: List<Int> = emptyList()
        get() = currentValues.mapIndexed { i, state ->
            denormalize[i].invoke(state)
        }
        set(value) {
            field = value
            currentValues = value.mapIndexed { i, state ->
                normalize[i].invoke(state)
            }.toMutableList()
        }

    /**
     * Sets up the vertical range slider with step size, minimum separation, and change listeners.
     *
     * @param valueFrom The lowest value `up` range slider can have.
     * @param valueTo The highest value `down` range slider can have.
     * @param stepSize The difference between two adjacent values on the slider.
     * @param minSeparation The minimum allowed difference between the `up` and `down` values.
     * @param onChangeListener A lambda that is called whenever the slider values change,
     *                         with the current slider values.
     * @param onStopTrackingTouch A lambda that is called when the user stops interacting with the slider.
     */

    fun setup(valueFrom: Int,
              valueTo: Int,
              stepSize: Int,
              minSeparation: Int,
              onChangeListener: (List<Int>) -> Unit,
              onStopTrackingTouch: (List<Int>) -> Unit,
    ) {
        val valueFloatFrom = valueFrom.toFloat()
        val stepSizeFloat = stepSize.toFloat()

        this.valueFrom = valueFloatFrom
        this.valueTo = valueTo.toFloat()
        this.stepSize = stepSizeFloat
        this.minSeparation = minSeparation.toFloat()

        val slider = binding.rangeSlider

        slider.valueFrom = valueFloatFrom
        // The internal range is widened so the minimum gap becomes a whole number of internal
        // units.
        slider.valueTo = internalTo
        // Internal positions are whole numbers, so the slider steps by one internal unit and the
        // public step size is applied when converting back.
        slider.stepSize = 1f
        slider.setMinSeparationValue(1f)
        slider.setLabelFormatter { state: Float ->
            val i = if (slider.values.indexOf(state) == down) down else up
            denormalize[i].invoke(state).toString() + "%"
        }

        // In the example the lower thumb stays at or above 100 and the upper at or below 900, so
        // each covers 900 internal units that map onto 0 to 100.
        val minDownValue = valueFloatFrom + internalSeparation
        val maxUpValue = internalTo - internalSeparation

        currentValues = mutableListOf(valueFloatFrom, minDownValue)
        slider.values = currentValues
        slider.addOnChangeListener { sliderContainer, value, fromUser ->
            val newValues = sliderContainer.values
            // This equality check stops re-entry, since assigning currentValues writes the slider
            // again and fires this listener with values that already match.
            if(currentValues != newValues) {
                if (newValues[up] >= valueFrom && newValues[down] <= internalTo) {
                    // Only one bound is corrected per event, the lower thumb's first.
                    when {
                        newValues[down] < minDownValue -> newValues[down] = minDownValue
                        newValues[up] > maxUpValue -> newValues[up] = maxUpValue
                    }
                    // The thumb whose value matches the event value is kept and the other is
                    // pushed; with up at 300 and down at 350 after dragging up, down becomes 400.
                    if (newValues[down] - newValues[up] < internalSeparation.toFloat()) {
                        if (value == newValues[up]) {
                            newValues[down] = newValues[up] + internalSeparation
                        } else {
                            newValues[up] = newValues[down] - internalSeparation
                        }
                    }

                    currentValues = newValues
                    onChangeListener.invoke(this.values)
                }
            }
        }
        slider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: RangeSlider) {
            }

            // Reports the converted values once the drag ends.
            override fun onStopTrackingTouch(slider: RangeSlider) {
                onStopTrackingTouch.invoke(values)
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only an exact height is known here; the slider's layout width is updated before super
        // measures the child, so no extra layout request is needed.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            updateTrackLength(MeasureSpec.getSize(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Measurement has already run at this point, so a changed width needs a new layout pass.
        if (updateTrackLength(h)) {
            binding.rangeSlider.requestLayout()
        }
    }

    private fun updateTrackLength(height: Int): Boolean {
        // Padding is excluded and the result floored at zero; a zero length leaves the width
        // untouched, and true is returned only when the width changed.
        val trackLength = max(0, height - paddingTop - paddingBottom)
        val lp = binding.rangeSlider.layoutParams
        if (trackLength != 0 && lp.width != trackLength) {
            lp.width = trackLength
            return true
        }
        return false
    }

    internal fun denormalizeUpper(value: Float): Int {
        // Divides out scale, then snaps to a multiple of stepSize; with step 1 in the example, 450
        // gives 50.
        return ((value / scale) / stepSize).roundToInt() * stepSize.roundToInt()
    }

    internal fun denormalizeLower(value: Float): Int {
        // Removes the separation offset first, so 1000 gives 100 and 100 gives 0.
        return (((value - internalSeparation) / scale) / stepSize).roundToInt() * stepSize.roundToInt()
    }

    internal fun normalizeUpper(state: Int): Float {
        // Multiplies back by scale, rounds to a whole internal unit and clamps into the slider's
        // range; 50 gives 450.
        return getSafeValue((state * scale).roundToInt().toFloat())
    }

    internal fun normalizeLower(state: Int): Float {
        // Adds the separation offset after scaling, so 50 gives 550.
        return getSafeValue((state * scale).roundToInt() + internalSeparation)
    }

    private fun getSafeValue(value: Float): Float {
        return min(max(value, valueFrom), internalTo)
    }

    /**
     * Euclid's algorithm on floats using the remainder; gcd(100, 10) is 10, and a zero second
     * argument returns the first unchanged.
     */
    private fun gcd(a: Float, b: Float): Float {
        var spanA = a
        var spanB = b
        while (spanB != 0f) {
            val temp = spanB
            spanB = spanA.rem(spanB)
            spanA = temp
        }
        return spanA
    }
}
