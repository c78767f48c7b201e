/*
 * Shows an online status as a coloured dot, swapped for a tinted indeterminate progress view while
 * loading. Both update overloads store the status and loading flag in fields and then call
 * refreshView, which derives one colour resource from the status and applies it to the spinner
 * and, when not loading, to the dot drawable. Until update is called the status is UNDEFINED and
 * the dot is gray.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ViewOnlineBadgeBinding
import io.brivenia.bondapp.shared.enums.ColorStates
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.getDrawableWithColor
import io.brivenia.bondapp.shared.helpers.ColorStateHelper
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.enums.OnlineStatus

class OnlineBadgeView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val binding = ViewOnlineBadgeBinding.inflate(
        LayoutInflater.from(context), this, true
    )

    // Kept between calls so refreshView can redraw from stored state alone.
    private var onlineStatus: OnlineStatus = OnlineStatus.UNDEFINED
    private var isLoading: Boolean = false

    init {
        refreshView()
    }

    fun update(
        onlineStatus: OnlineStatus,
        isLoading: Boolean
    ) {
        this.isLoading = isLoading
        this.onlineStatus = onlineStatus
        refreshView()
    }

    // Offline wins over any upgrade state; when online, UpToDate, UpgradeAvailable and
    // UpgradeRequired map to ONLINE, PARTIALLY_ONLINE and CRITICAL. For example isOnline true with
    // UpgradeAvailable ends up drawn orangey yellow.
    fun update(
        isOnline: Boolean,
        upgradableStatus: UpgradableStatus,
        isLoading: Boolean
    ) {
        this.isLoading = isLoading
        onlineStatus = when {
            isOnline -> {
                when (upgradableStatus) {
                    is UpgradableStatus.UpToDate -> OnlineStatus.ONLINE
                    is UpgradableStatus.UpgradeAvailable -> OnlineStatus.PARTIALLY_ONLINE
                    is UpgradableStatus.UpgradeRequired -> OnlineStatus.CRITICAL
                }
            }
            else -> OnlineStatus.OFFLINE
        }
        refreshView()
    }

    private fun refreshView() {
        // OFFLINE and UNDEFINED share gray, so the badge looks the same for both.
        @ColorRes val colorRes = when (onlineStatus) {
            OnlineStatus.ONLINE -> R.color.dark_lime_green
            OnlineStatus.PARTIALLY_ONLINE -> R.color.orangey_yellow
            OnlineStatus.OFFLINE,
            OnlineStatus.UNDEFINED -> R.color.gray_500
            OnlineStatus.CRITICAL -> R.color.orangey_red
        }
        // The spinner is tinted on every refresh, while the dot is only recoloured in the
        // non-loading branch, so during loading the hidden dot keeps its previous colour.
        updateProgressColor(colorRes)
        when {
            isLoading -> {
                binding.onlineImageView.invisible()
                binding.loadingView.visible()
            }
            else -> {
                updateOnlineViewStatus(colorRes)
                binding.loadingView.invisible()
                binding.onlineImageView.visible()
            }
        }
        // Asks for a new layout pass after the children's visibility has changed.
        requestLayout()
    }

    private fun updateProgressColor(@ColorRes colorRes: Int) {
        binding.loadingView.indeterminateTintList = ColorStateHelper.colorStateListFrom(
            states = listOf(ColorStates.ENABLED),
            colors = listOf(context.getColor(colorRes))
        )
    }

    // Recolours the white online icon with the given colour resource through the
    // getDrawableWithColor extension.
    private fun updateOnlineViewStatus(@ColorRes colorRes: Int) {
        binding.onlineImageView.setImageDrawable(
            context.getDrawableWithColor(
                drawableRes = R.drawable.ic_online_white,
                colorRes = colorRes
            )
        )
    }
}
