/*
 * Shows a colored warning banner when the system is offline or partly online and hides it
 * otherwise. setup decides visibility first and fills in the text and background only when the
 * banner is shown.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import io.brivenia.bondapp.databinding.StatusWarningBannerViewBinding
import io.brivenia.bondapp.shared.extensions.colorRes
import io.brivenia.bondapp.shared.extensions.warningMessageRes
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.enums.OnlineStatus.OFFLINE
import brivenia.io.bondcommons.enums.OnlineStatus.PARTIALLY_ONLINE

/**
 * A banner which shows warning if system is offline or partial online
 */
class StatusWarningBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val binding = StatusWarningBannerViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setup(onlineStatus: OnlineStatus, isLoading: Boolean) {

        // Hidden while loading and for any status other than OFFLINE and PARTIALLY_ONLINE.
        binding.warningBannerLayout.isVisible = isLoading.not() && listOf(OFFLINE, PARTIALLY_ONLINE).contains(
            onlineStatus
        )
        if (binding.warningBannerLayout.isVisible) {
            // If the status maps to no message or no color, this returns with the banner still
            // visible and its previous text and background unchanged.
            val messageRes = onlineStatus.warningMessageRes ?: return
            val colorRes = onlineStatus.colorRes ?: return
            binding.warningBannerTextView.setText(messageRes)
            binding.warningBannerLayout.setBackgroundColor(context.getColor(colorRes))
        }
    }
}
