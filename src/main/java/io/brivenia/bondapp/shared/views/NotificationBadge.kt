/*
 * Shows a small labelled badge whose background, text, tint and visibility follow the current
 * BadgeStyle and optional text. Setting either property re-runs viewStateChanged, which applies
 * both values to the inflated badgeTextView; the style can also come from the NotificationBadge
 * XML attribute at inflation.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewNotificationBadgeBinding
import io.brivenia.bondapp.shared.enums.BadgeStyle
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import java.util.Locale

class NotificationBadge
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    val binding = ViewNotificationBadgeBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    // Every assignment restyles the view at once; HIDDEN, the default, falls into the branch that
    // collapses the badge.
    var badgeStyle: BadgeStyle = BadgeStyle.HIDDEN
        set(value) {
            field = value
            viewStateChanged()
        }

    // Only shown for ERROR, WARNING and NEW; setting it while the badge is hidden has no visible
    // effect until a visible style is set.
    var text: String? = null
        set(value) {
            field = value
            viewStateChanged()
        }

    init {
        // When the attribute is absent getInt returns -1, which takeIf rejects so the style falls
        // back to HIDDEN; a value of 1 selects BadgeStyle.values()[1].
        context.obtainStyledAttributes(attrs, R.styleable.NotificationBadge, 0, 0)
            .let { typedArray ->
                // Attribute index 0 holds the badge style ordinal
                badgeStyle = typedArray
                    .getInt(0, -1)
                    .takeIf { it >= 0 }
                    ?.let { value -> BadgeStyle.values()[value] }
                    ?: BadgeStyle.HIDDEN
                // The TypedArray must be recycled once read so the framework can reuse it.
                typedArray.recycle()
            }
        viewStateChanged()
    }

    private fun viewStateChanged() {
        when (badgeStyle) {
            BadgeStyle.ERROR,
            BadgeStyle.WARNING,
            BadgeStyle.NEW -> {
                // A style without a background resource leaves the text view with no background.
                binding.badgeTextView.background = badgeStyle.background
                    ?.let { background ->
                        ContextCompat.getDrawable(context, background)
                    }
                // A text set by the caller replaces the style's default label. Locale.ROOT keeps the
                // upper-cased label the same whatever the device locale.
                binding.badgeTextView.text = text ?: badgeStyle
                    .defaultTextRes
                    ?.let { defaultTextRes ->
                        context.getString(defaultTextRes).uppercase(Locale.ROOT)
                    }
                visible()
            }

            else -> {
                // Hidden styles collapse the whole badge and clear its label.
                gone()
                binding.badgeTextView.text = null
            }
        }

        // Runs for every style, hidden ones included, tinting whatever background the visible
        // branch set with the style's badgeColor.
        binding.badgeTextView.backgroundTintList = ColorStateList.valueOf(
            context.getColor(badgeStyle.badgeColor)
        )
    }
}
