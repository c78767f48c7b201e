/*
 * Maps each SidekickType to the string and drawable resources, Screens value, default button,
 * pattern and flag used by the setup, link, details, rename and settings flows, and derives a type
 * from a device serial. Every member is a stateless when over the four constants SHADES,
 * KEYSTREAM, WEATHER_SENSOR and MATE. The ones without an else branch must stay exhaustive, so
 * adding a constant breaks compilation until each gets a value. The ones with an else branch
 * quietly give a new constant their fallback value.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.enums.Screens
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.BondBlueColor
import brivenia.io.bondcommons.enums.SidekickType

/**
 * Classifies by the BondType parsed from the serial. Only WEATHER_SENSOR and MATE keep their own
 * type, and every other BondType, including any not named here, falls back to SHADES, so KEYSTREAM
 * is never returned.
 */
fun SidekickType.Companion.fromBondID(bondID: String): SidekickType = when (BondType.fromSerial(bondID)) {
    BondType.WEATHER_SENSOR -> SidekickType.WEATHER_SENSOR
    BondType.MATE -> SidekickType.MATE
    else -> SidekickType.SHADES
}

/**
 * MATE always takes the banner of BondBlueColor.BLACK, because the getter has no device colour to
 * go on.
 */
@get:DrawableRes
val SidekickType.setupFlowBannerRes: Int
    get() = when (this) {
        SidekickType.SHADES -> R.drawable.banner_sidekick_for_shades
        SidekickType.KEYSTREAM -> R.drawable.banner_sidekick_scenes
        SidekickType.WEATHER_SENSOR -> R.drawable.banner_sidekick_weather_sensor
        SidekickType.MATE -> BondBlueColor.BLACK.mateSetupFlowBannerRes
    }

@get:StringRes
val SidekickType.setupCompleteMessage: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.successfully_configured_sidekick_scene_body
        SidekickType.WEATHER_SENSOR -> R.string.successfully_configured_weather_sensor_body
        SidekickType.MATE -> R.string.mate_setup_completed
    }

/**
 * Nullable because SHADES and KEYSTREAM have no sync banner, so callers must handle null. The
 * other two types reuse their drawables from setupFlowBannerRes.
 */
@get:DrawableRes
val SidekickType.syncScreenBannerRes: Int?
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> null
        SidekickType.WEATHER_SENSOR -> R.drawable.banner_sidekick_weather_sensor
        SidekickType.MATE -> BondBlueColor.BLACK.mateSetupFlowBannerRes
    }

/**
 * Matches setupFlowBannerRes except for MATE, which gets banner_mate instead of the black colour
 * banner.
 */
@get:DrawableRes
val SidekickType.linkImageRes: Int
    get() = when (this) {
        SidekickType.SHADES -> R.drawable.banner_sidekick_for_shades
        SidekickType.KEYSTREAM -> R.drawable.banner_sidekick_scenes
        SidekickType.WEATHER_SENSOR -> R.drawable.banner_sidekick_weather_sensor
        SidekickType.MATE -> R.drawable.banner_mate
    }

@get:StringRes
val SidekickType.linkTitleRes: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.add_sidekick
        SidekickType.WEATHER_SENSOR -> R.string.add_breeze_pro
        SidekickType.MATE -> R.string.prepare_your_device
    }

@get:StringRes
val SidekickType.linkMessageRes: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.add_bond_sidekick_description
        SidekickType.WEATHER_SENSOR -> R.string.add_breeze_pro_description
        SidekickType.MATE -> R.string.prepare_mate_description
    }

/**
 * Sets which SidekickButton starts selected: ONE for SHADES and KEYSTREAM, CAL for WEATHER_SENSOR
 * and MATE.
 */
val SidekickType.defaultPressedButton: SidekickButton
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> SidekickButton.ONE
        SidekickType.WEATHER_SENSOR, SidekickType.MATE -> SidekickButton.CAL
    }

/**
 * SHADES and KEYSTREAM show timeout text and MATE shows no_mates_found instead. setupErrorSubtitle
 * below uses the same three-way split.
 */
@get:StringRes
val SidekickType.setupErrorTitle: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.setup_error_sidekick_timeout_title
        SidekickType.WEATHER_SENSOR -> R.string.timeout
        SidekickType.MATE -> R.string.no_mates_found
    }

@get:StringRes
val SidekickType.setupErrorSubtitle: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.setup_error_sidekick_timeout_description
        SidekickType.WEATHER_SENSOR -> R.string.add_breeze_pro_timeout_error_message
        SidekickType.MATE -> R.string.setup_mate_error_subtitle
    }

@get:StringRes
val SidekickType.infoTitleRes: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.about_your_sidekick
        SidekickType.WEATHER_SENSOR -> R.string.about_your_breeze_pro
        SidekickType.MATE -> R.string.about_your_mate
    }

@get:StringRes
val SidekickType.infoMessageRes: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.bond_sidekick_info_subtitle
        SidekickType.WEATHER_SENSOR -> R.string.about_your_breeze_pro_description
        SidekickType.MATE -> R.string.about_your_mate_subtitle
    }

@get:StringRes
val SidekickType.defaultName: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.sidekick
        SidekickType.WEATHER_SENSOR -> R.string.breeze_pro
        SidekickType.MATE -> R.string.mate_remote
    }

@get:StringRes
val SidekickType.defaultLocation: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.default_location_value
        SidekickType.WEATHER_SENSOR, SidekickType.MATE -> R.string.default_breeze_location
    }

@get:StringRes
val SidekickType.renameTitleRes: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.sidekick_name
        SidekickType.WEATHER_SENSOR -> R.string.weather_sensor_name
        SidekickType.MATE -> R.string.mate_name
    }

@get:StringRes
val SidekickType.renameMessageRes: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.rename_your_sidekick
        SidekickType.WEATHER_SENSOR -> R.string.rename_your_weather_sensor
        SidekickType.MATE -> R.string.rename_your_mate
    }

@get:StringRes
val SidekickType.nameAlreadyInUseError: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.sidekick_name_exists
        SidekickType.WEATHER_SENSOR -> R.string.breeze_pro_name_exists
        SidekickType.MATE -> R.string.mate_name_already_exists
    }

/**
 * Returns a Screens value rather than a string resource and picks a separate details screen per
 * type, with SHADES and KEYSTREAM split into channel and key variants.
 */
val SidekickType.detailsScreenTitle: Screens
    get() = when (this) {
        SidekickType.SHADES -> Screens.SIDEKICK_DETAILS_CHANNEL
        SidekickType.KEYSTREAM -> Screens.SIDEKICK_DETAILS_KEY
        SidekickType.WEATHER_SENSOR -> Screens.WEATHER_SENSOR
        SidekickType.MATE -> Screens.MATE_DETAILS
    }

/**
 * Only SHADES and MATE are named. KEYSTREAM, WEATHER_SENSOR and any new constant get the
 * keys-and-links message through else.
 */
@get:StringRes
val SidekickType.detailsScreenMessage: Int
    get() = when (this) {
        SidekickType.SHADES -> R.string.manage_your_channels_and_links
        SidekickType.MATE -> R.string.manage_your_channels_keys_and_links
        else -> R.string.manage_your_keys_and_links
    }

@get:StringRes
val SidekickType.settingsScreenTitle: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.sidekick_settings
        SidekickType.WEATHER_SENSOR -> R.string.weather_sensor_settings
        SidekickType.MATE -> R.string.mate_settings
    }

@get:StringRes
val SidekickType.settingsRemoveButtonText: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.remove_sidekick
        SidekickType.WEATHER_SENSOR -> R.string.remove_weather_sensor
        SidekickType.MATE -> R.string.remove_mate
    }

/**
 * For WEATHER_SENSOR and MATE the confirmation title is the same string as
 * settingsRemoveButtonText. Only SHADES and KEYSTREAM get a separate title.
 */
@get:StringRes
val SidekickType.settingsRemoveConfirmationTitle: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.remove_bond_sidekick_title
        SidekickType.WEATHER_SENSOR -> R.string.remove_weather_sensor
        SidekickType.MATE -> R.string.remove_mate
    }

@get:StringRes
val SidekickType.settingsRemoveConfirmationMessage: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.remove_bond_sidekick_message
        SidekickType.WEATHER_SENSOR -> R.string.remove_weather_sensor_message
        SidekickType.MATE -> R.string.remove_mate_message
    }

/**
 * Same mapping as renameTitleRes, and settingsNameDialogMessage below matches renameMessageRes.
 * Editing one of a pair does not change the other.
 */
@get:StringRes
val SidekickType.settingsNameDialogTitle: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.sidekick_name
        SidekickType.WEATHER_SENSOR -> R.string.weather_sensor_name
        SidekickType.MATE -> R.string.mate_name
    }

@get:StringRes
val SidekickType.settingsNameDialogMessage: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.rename_your_sidekick
        SidekickType.WEATHER_SENSOR -> R.string.rename_your_weather_sensor
        SidekickType.MATE -> R.string.rename_your_mate
    }

@get:StringRes
val SidekickType.settingsCopyToClipboardMessage: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.sidekick_id_copied_to_clipboard
        SidekickType.WEATHER_SENSOR -> R.string.weather_sensor_id_copied_to_clipboard
        SidekickType.MATE -> R.string.mate_id_copied_to_clipboard
    }

@get:StringRes
val SidekickType.settingsManualText: Int
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> R.string.sidekick_user_manual
        SidekickType.WEATHER_SENSOR -> R.string.weather_sensor_user_manual
        SidekickType.MATE -> R.string.mate_user_manual
    }

/**
 * Only MATE gets its own word. WEATHER_SENSOR falls through to the sidekick word, which the two
 * format helpers below insert.
 */
@get:StringRes
val SidekickType.userFriendlyNameRes: Int
    get() = when (this) {
        SidekickType.MATE -> R.string.mate
        else -> R.string.sidekick
    }

/**
 * Formats stringResID with the resolved friendly name as its only argument, so the resource should
 * hold one placeholder. For example, a resource reading Remove %1$s with MATE puts the mate string
 * in that spot.
 */
fun SidekickType.getStringForType(context: Context, @StringRes stringResID: Int): String =
    context.getString(stringResID, context.getString(userFriendlyNameRes))

/**
 * quantity only chooses the plural form, and the friendly name is the only format argument. The
 * one placeholder therefore receives the name, and the count itself is not put into the text.
 */
fun SidekickType.getPluralForType(context: Context, @PluralsRes stringResID: Int, quantity: Int): String =
    context.resources.getQuantityString(stringResID, quantity, context.getString(userFriendlyNameRes))

/**
 * A plain string. Read as a regular expression, each pattern is anchored at the start, and the
 * SHADES/KEYSTREAM pattern accepts S followed by H or L, so those two types share one pattern.
 */
val SidekickType.learnPattern: String
    get() = when (this) {
        SidekickType.SHADES, SidekickType.KEYSTREAM -> "^S[HL]"
        SidekickType.WEATHER_SENSOR -> "^W"
        SidekickType.MATE -> "^SM"
    }

/**
 * True only for KEYSTREAM and MATE. The when has no else, so each new constant must be classified
 * here.
 */
val SidekickType.isRemoteControl: Boolean
    get() = when (this) {
        SidekickType.SHADES, SidekickType.WEATHER_SENSOR -> false
        SidekickType.KEYSTREAM, SidekickType.MATE -> true
    }
