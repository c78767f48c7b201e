/*
 * Each constant bundles the resources of one instruction screen: title, banner, header and footer
 * texts, button texts and icon, and the animation name. The nullable properties are the optional
 * parts; FIND_CALL_BUTTON sets its banner, footer, primary icon and secondary button to null.
 */
package io.brivenia.bondapp.shared.enums

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R

/**
 * The animated instruction screens of the Breeze Pro (weather sensor) setup. animationName is the
 * Lottie file in assets/lottie without its extension.
 */
enum class AnimatedInstructionType(
    @StringRes val titleRes: Int,
    @DrawableRes val bannerRes: Int?,
    @StringRes val headerTextRes: Int,
    @StringRes val footerTextRes: Int?,
    @StringRes val primaryButtonText: Int,
    @DrawableRes val primaryButtonIcon: Int?,
    @StringRes val secondaryButtonText: Int?,
    val animationName: String
) {
    PREPARE_BREEZE_PRO(
        R.string.breeze_pro,
        R.drawable.banner_sidekick_weather_sensor,
        R.string.prepare_breeze_pro_header,
        R.string.prepare_breeze_pro_footer,
        R.string.scan_qr_code,
        null,
        R.string.set_up_without_qr_code,
        "prepare_breeze_pro"
    ),
    FIND_CALL_BUTTON(
        R.string.breeze_pro,
        null,
        R.string.find_call_button_header,
        null,
        R.string.next,
        null,
        null,
        "find_call_button"
    );

    /**
     * The choice rests on null alone; an empty string ID still counts as present and gives
     * FIND_CALL_BUTTON.
     */
    companion object {
        /**
         * Without a sidekick ID its QR code still has to be scanned; with one, setup goes straight
         * to finding the call button.
         */
        fun initialBreezeProScreen(sidekickID: String?): AnimatedInstructionType =
            if (sidekickID == null) PREPARE_BREEZE_PRO else FIND_CALL_BUTTON
    }
}
