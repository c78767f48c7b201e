/*
 * Picks the setup banner, the welcome image, the channel-tech image and the pairing animation name
 * by product colour. Each getter is defined on a nullable colour. Only CHARCOAL selects the black
 * variant, and null or any other colour falls back to the silver one.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.annotation.DrawableRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.BondBlueColor

@get:DrawableRes
val BondBlueColor?.mateSetupFlowBannerRes: Int
    get() = if (this == BondBlueColor.CHARCOAL) {
        R.drawable.banner_mate_black_black
    } else {
        R.drawable.banner_mate_silver_black
    }

@get:DrawableRes
val BondBlueColor?.welcomeToMateImageRes: Int
    get() = if (this == BondBlueColor.CHARCOAL) {
        R.drawable.img_welcome_to_mate_black_black
    } else {
        R.drawable.img_welcome_to_mate_silver_black
    }

@get:DrawableRes
val BondBlueColor?.mateChannelTechImageRes: Int
    get() = if (this == BondBlueColor.CHARCOAL) {
        R.drawable.img_mate_channel_tech_black_black
    } else {
        R.drawable.img_mate_channel_tech_silver_black
    }

val BondBlueColor?.matePairAnimationName: String
    get() = if (this == BondBlueColor.CHARCOAL) {
        "sidekick_pair_mate_black_black"
    } else {
        "sidekick_pair_mate_silver_black"
    }
