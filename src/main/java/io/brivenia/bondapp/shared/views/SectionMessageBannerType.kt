package io.brivenia.bondapp.shared.views

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import io.brivenia.bondapp.R

/**
 * Maps each banner severity to its icon drawable, icon tint colour and card background colour
 * resource ids, which SectionMessageBanner.setup reads.
 */
enum class SectionMessageBannerType {

    INFO,
    WARNING,
    ERROR;

    @DrawableRes
    fun getIcon(): Int {
        // Each when lists every constant, so a new constant fails to compile until all three
        // methods give it a resource.
        return when (this) {
            INFO -> R.drawable.ic_info_circle_filled
            WARNING -> R.drawable.ic_exclamation_triangle_filled
            ERROR -> R.drawable.ic_exclamation_circle_filled
        }
    }

    @ColorRes
    fun getIconTintColor(): Int {
        return when (this) {
            INFO -> R.color.silver
            WARNING -> R.color.orangey_yellow
            ERROR -> R.color.lava_red
        }
    }

    @ColorRes
    fun getBackgroundColor(): Int {
        return when (this) {
            INFO -> R.color.light_pale_grey
            WARNING -> R.color.light_yellow
            ERROR -> R.color.light_red
        }
    }
}
