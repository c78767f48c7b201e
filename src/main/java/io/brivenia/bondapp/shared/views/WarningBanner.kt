/*
 * Fills a layout, inflated into this FrameLayout, from a WarningNotification. setup writes each
 * text and hides the views it leaves empty. The button's click listener is set separately, and
 * later setup calls leave it in place.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import io.brivenia.bondapp.databinding.WarningBannerViewBinding
import io.brivenia.bondapp.shared.pokos.WarningNotification

/**
 * A banner with the title, message and optional button of a [WarningNotification]
 */
class WarningBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val binding = WarningBannerViewBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * A null notification empties the banner. The button shows only when the notification's
     * button is marked visible.
     */
    fun setup(warningNotification: WarningNotification?) {
        binding.titleTextView.text = warningNotification?.title
        // A null notification, or an empty title, hides the title view; the message view follows
        // the same rule.
        binding.titleTextView.isVisible = !warningNotification?.title.isNullOrEmpty()
        binding.messageTextView.text = warningNotification?.message
        binding.messageTextView.isVisible = !warningNotification?.message.isNullOrEmpty()
        val button = warningNotification?.button
        binding.button.text = button?.title
        // Only an explicit true shows the button. A missing button or a null visible flag hides
        // it.
        binding.button.isVisible = button?.visible == true
    }

    fun setButtonOnClickListener(listener: View.OnClickListener?) {
        binding.button.setOnClickListener(listener)
    }
}
