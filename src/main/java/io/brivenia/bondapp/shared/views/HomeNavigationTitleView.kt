/*
 * Shows the home name as a horizontal, clickable and focusable title row with a fallback label and
 * a matching accessibility description. The row fades to half opacity while it is pressed.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewHomeNavigationTitleBinding
import io.brivenia.bondapp.shared.extensions.dpToPx

class HomeNavigationTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val binding = ViewHomeNavigationTitleBinding.inflate(
        LayoutInflater.from(context), this
    )

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        minimumHeight = 44.dpToPx().toInt()

        isClickable = true
        isFocusable = true
        // Calling bind(null) puts the default title and content description in place before any
        // caller supplies a name.
        bind(null)
    }

    fun bind(homeName: String?) {
        // A null, empty or whitespace-only name falls back to the my_home string. The same text
        // feeds the content description, so screen readers announce exactly what is displayed.
        val safe = homeName?.takeIf { it.isNotBlank() } ?: context.getString(R.string.my_home)
        binding.titleTextView.text = safe
        contentDescription =
            context.getString(R.string.home_nav_title_accessibility, safe)
    }
    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Each change in pressed state starts a new alpha animation that replaces any running one,
        // so rapid taps fade from the current alpha instead of jumping.
        animate()
            .alpha(if (pressed) 0.5f else 1f)
            .setDuration(200)
            .setInterpolator(AccelerateInterpolator())
            .start()
    }
}
