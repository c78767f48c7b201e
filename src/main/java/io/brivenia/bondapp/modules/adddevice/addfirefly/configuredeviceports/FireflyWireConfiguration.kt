package io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.AuraMode

/**
 * The five wire configurations a Firefly can be set to, each selecting an Aura mode:
 *
 *  - [W]     – 2 wires
 *  - [WC]    – 3 wires
 *  - [RGB]   – 4 wires
 *  - [RGBW]  – 5 wires
 *  - [RGBWC] – 6 wires
 */
enum class FireflyWireConfiguration(
    val wireCount: Int,
    val auraMode: AuraMode,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
    @DrawableRes val diagramRes: Int
) {
    /**
     * Declaration order is the display order. FireflyAuraCapability builds its lists from
     * values(), so reordering these constants reorders the screen.
     */
    W(
        2,
        AuraMode.W,
        R.string.firefly_wires_2_title,
        R.string.firefly_wires_2_subtitle,
        R.drawable.img_firefly_wires_2
    ),
    WC(
        3,
        AuraMode.WC,
        R.string.firefly_wires_3_title,
        R.string.firefly_wires_3_subtitle,
        R.drawable.img_firefly_wires_3
    ),
    RGB(
        4,
        AuraMode.RGB,
        R.string.firefly_wires_4_title,
        R.string.firefly_wires_4_subtitle,
        R.drawable.img_firefly_wires_4
    ),
    RGBW(
        5,
        AuraMode.RGBW,
        R.string.firefly_wires_5_title,
        R.string.firefly_wires_5_subtitle,
        R.drawable.img_firefly_wires_5
    ),
    RGBWC(
        6,
        AuraMode.RGBWC,
        R.string.firefly_wires_6_title,
        R.string.firefly_wires_6_subtitle,
        R.drawable.img_firefly_wires_6
    );

    /**
     * Each constant carries a distinct AuraMode, so either overload returns at most one match. It
     * returns null when no constant uses the mode.
     */
    companion object {
        /** Resolve the configuration whose mode the device currently reports. */
        fun fromAuraMode(mode: String?): FireflyWireConfiguration? =
            mode?.let { AuraMode.from(it) }?.let { fromAuraMode(it) }

        /**
         * This overload is also the second step of the String overload, which returns null for a
         * null string before any lookup.
         */
        fun fromAuraMode(mode: AuraMode): FireflyWireConfiguration? =
            values().firstOrNull { it.auraMode == mode }
    }
}
