/*
 * A single-line text badge drawn on a rounded pill background. The background is one
 * GradientDrawable owned by the view. The corner radius is updated on every size change, and bind
 * only recolors that same drawable, so color and shape stay independent.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.shared.extensions.dpToPx

class BadgeView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : AppCompatTextView(
            context,
            attrs,
            defStyleAttr,
        ) {
        // Kept as a field so bind and onSizeChanged change the drawable the view already shows,
        // not a new one.
        private val pillBackground = GradientDrawable()

        init {
            setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                13f,
            )
            gravity = Gravity.CENTER
            maxLines = 1
            // Padding is set in dp and converted to pixels, for example 8dp becomes 8 times the
            // display density.
            setPadding(
                8.dpToPx().toInt(),
                2.dpToPx().toInt(),
                8.dpToPx().toInt(),
                2.dpToPx().toInt(),
            )
            background = pillBackground
        }

        override fun onSizeChanged(
            w: Int,
            h: Int,
            oldw: Int,
            oldh: Int,
        ) {
            super.onSizeChanged(
                w,
                h,
                oldw,
                oldh,
            )
            // Half the height gives fully rounded ends. For example, h = 24 gives a radius of 12.
            // Before the first layout the radius stays 0.
            pillBackground.cornerRadius = h / 2f
        }

        // Color arguments are resource ids resolved through ContextCompat, not raw ARGB values. An
        // unknown id makes resource lookup throw.
        fun bind(content: BadgeContent) {
            text = content.text
            setTextColor(ContextCompat.getColor(context, content.textColorRes))
            pillBackground.setColor(ContextCompat.getColor(context, content.backgroundColorRes))
        }
    }
