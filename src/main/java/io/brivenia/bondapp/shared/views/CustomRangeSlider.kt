package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.slider.RangeSlider

/**
 * The Material RangeSlider that [VerticalRangeSlider] turns upright; its layout gives it the
 * track length along the parent's height.
 */
class CustomRangeSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.sliderStyle
) : RangeSlider(context, attrs, defStyleAttr)
