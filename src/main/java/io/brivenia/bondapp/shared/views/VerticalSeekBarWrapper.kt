/*
 * Lets the FrameLayout measure as usual, then measures each VerticalSeekBar child again at exactly
 * the wrapper's inner height and its own measured width. Children that already have that height
 * are skipped.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Holds a [VerticalSeekBar] and gives it the wrapper's full height, so the slider's length follows
 * the space the layout leaves for it.
 */
class VerticalSeekBarWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: a measured height of 300 with paddings of 10 and 10 gives 280. The seek bar's
        // swapped measuring makes that the length of its track.
        val height = measuredHeight - paddingTop - paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is VerticalSeekBar && child.measuredHeight != height) {
                child.measure(
                    MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                )
            }
        }
    }
}
