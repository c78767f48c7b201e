/*
 * Maps each DeviceSubtype value to what the app needs for it: the device action and slider state
 * key, icon slugs, string and drawable resources, a section heading, the device type it belongs
 * to, and a fixed English name for analytics. Every mapping is a stateless when on the enum. The
 * five light subtypes must be listed the same way in action and deviceType, and SHEER and BLACKOUT
 * the same way in action, sliderStateKey and getSliderLabelRes. If those lists drift apart, a
 * subtype can end up with a light action but a shade type, or with a slider key that does not
 * match its action.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import android.text.TextUtils

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import io.brivenia.bondapp.R

import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType

/**
 * SHEER and BLACKOUT get their own position actions, and the five light subtypes turn the light
 * on. Every other subtype falls through to SET_POSITION; for example, VENETIAN gives SET_POSITION.
 */
val DeviceSubtype.action: DeviceActionType
    get() = when (this) {
        DeviceSubtype.SHEER -> DeviceActionType.SET_SHEER_POSITION
        DeviceSubtype.BLACKOUT -> DeviceActionType.SET_BLACKOUT_POSITION
        DeviceSubtype.PATH_LIGHT,
        DeviceSubtype.WALL_WASH,
        DeviceSubtype.LARGE_ACCENT,
        DeviceSubtype.MEDIUM_ACCENT,
        DeviceSubtype.GENERAL -> DeviceActionType.TURN_LIGHT_ON
        else -> DeviceActionType.SET_POSITION
    }

/**
 * Icon slugs are plain strings, not resource IDs. DRAPE, SHEER and BLACKOUT have their own slugs,
 * and all other subtypes, lights included, share open_shades.
 */
val DeviceSubtype.openIconSlug: String
    get() = when(this) {
        DeviceSubtype.DRAPE -> "open_drape"
        DeviceSubtype.SHEER -> "open_sheer"
        DeviceSubtype.BLACKOUT -> "open_blackout"
        else -> "open_shades"
    }

/**
 * Mirrors openIconSlug with close_ prefixes, so a subtype added to one list belongs in the other
 * too.
 */
val DeviceSubtype.closeIconSlug: String
    get() = when(this) {
        DeviceSubtype.DRAPE -> "close_drape"
        DeviceSubtype.SHEER -> "close_sheer"
        DeviceSubtype.BLACKOUT -> "close_blackout"
        else -> "close_shades"
    }

/**
 * Pairs with action: a SHEER slider is keyed by sheer_position and sends SET_SHEER_POSITION, while
 * a ROMAN slider is keyed by position and sends SET_POSITION.
 */
val DeviceSubtype.sliderStateKey: String
    get() = when(this) {
        DeviceSubtype.SHEER -> "sheer_position"
        DeviceSubtype.BLACKOUT -> "blackout_position"
        else -> "position"
    }

/**
 * Only SHEER and BLACKOUT get a label, which is their own titleRes; every other subtype gives
 * null.
 */
val DeviceSubtype.getSliderLabelRes: Int?
    get() = when(this) {
        DeviceSubtype.SHEER, DeviceSubtype.BLACKOUT -> this.titleRes
        else -> null
    }

/**
 * VENETIAN is listed under subtype_blinds here instead of its own subtype_venetian title; every
 * other subtype reuses titleRes.
 */
val DeviceSubtype.remoteCategoryRes: Int
    get() = when (this) {
        DeviceSubtype.VENETIAN -> R.string.subtype_blinds
        else -> this.titleRes
    }

/**
 * Any subtype not among the five light subtypes counts as SHADES, and so does any enum value added
 * later.
 */
val DeviceSubtype.deviceType: DeviceType
    get() = when (this) {
        DeviceSubtype.PATH_LIGHT,
        DeviceSubtype.WALL_WASH,
        DeviceSubtype.LARGE_ACCENT,
        DeviceSubtype.MEDIUM_ACCENT,
        DeviceSubtype.GENERAL -> DeviceType.LIGHT

        else -> DeviceType.SHADES
    }

/**
 * The String? result depends on both the passed deviceType and this subtype. Shade subtypes under
 * SHADES and light subtypes under LIGHT always get indoor or outdoor. A mismatch, such as GENERAL
 * under SHADES, gives null, and so does any other deviceType. Passing this.deviceType therefore
 * never yields null.
 */
fun DeviceSubtype.getSectionTitle(deviceType: DeviceType, context: Context) = when (deviceType) {
    DeviceType.SHADES -> {
        when (this) {
            DeviceSubtype.OUTDOOR_SCREEN,
            DeviceSubtype.PERGOLA,
            DeviceSubtype.AWNING -> {
                context.getString(R.string.outdoor)
            }
            DeviceSubtype.ROLLER_SHADE,
            DeviceSubtype.ROMAN,
            DeviceSubtype.DRAPE,
            DeviceSubtype.VENETIAN,
            DeviceSubtype.PLEAT,
            DeviceSubtype.VERTICAL_BLIND,
            DeviceSubtype.CURTAIN,
            DeviceSubtype.SHUTTER,
            DeviceSubtype.SHEER,
            DeviceSubtype.BLACKOUT,
            DeviceSubtype.ZEBRA-> {
                context.getString(R.string.indoor)
            }
            DeviceSubtype.GENERAL,
            DeviceSubtype.MEDIUM_ACCENT,
            DeviceSubtype.LARGE_ACCENT,
            DeviceSubtype.WALL_WASH,
            DeviceSubtype.PATH_LIGHT -> null
        }
    }
    DeviceType.LIGHT -> {
        when (this) {
            // GENERAL is the only light subtype headed indoor; the two accent subtypes, WALL_WASH
            // and PATH_LIGHT go under outdoor.
            DeviceSubtype.GENERAL -> {
                context.getString(R.string.indoor)
            }
            DeviceSubtype.MEDIUM_ACCENT,
            DeviceSubtype.LARGE_ACCENT,
            DeviceSubtype.PATH_LIGHT,
            DeviceSubtype.WALL_WASH -> {
                context.getString(R.string.outdoor)
            }
            else -> null
        }
    }
    else -> null
}

/**
 * Like iconRes and analyticsName, this when covers every subtype with no else branch, so adding an
 * enum value breaks compilation until each mapping is filled in. getSliderLabelRes,
 * remoteCategoryRes and titleWithDefault all reuse this title.
 */
@get:StringRes
val DeviceSubtype.titleRes: Int
    get() = when (this) {
        DeviceSubtype.OUTDOOR_SCREEN -> R.string.subtype_outdoor_screen
        DeviceSubtype.PERGOLA -> R.string.subtype_pergola
        DeviceSubtype.AWNING -> R.string.subtype_awning
        DeviceSubtype.ROLLER_SHADE -> R.string.subtype_roller_shade
        DeviceSubtype.ROMAN -> R.string.subtype_roman
        DeviceSubtype.DRAPE -> R.string.subtype_drape
        DeviceSubtype.VENETIAN -> R.string.subtype_venetian
        DeviceSubtype.PLEAT -> R.string.subtype_pleat
        DeviceSubtype.VERTICAL_BLIND -> R.string.subtype_vertical_blind
        DeviceSubtype.CURTAIN -> R.string.subtype_curtain
        DeviceSubtype.SHUTTER -> R.string.subtype_shutter
        DeviceSubtype.SHEER -> R.string.subtype_sheer
        DeviceSubtype.BLACKOUT -> R.string.subtype_blackout
        DeviceSubtype.ZEBRA -> R.string.subtype_zebra
        DeviceSubtype.GENERAL -> R.string.subtype_general
        DeviceSubtype.MEDIUM_ACCENT -> R.string.subtype_medium_accent
        DeviceSubtype.LARGE_ACCENT -> R.string.subtype_large_accent
        DeviceSubtype.WALL_WASH -> R.string.subtype_wall_wash
        DeviceSubtype.PATH_LIGHT -> R.string.subtype_path_light
    }

@get:DrawableRes
val DeviceSubtype.iconRes: Int
    get() = when (this) {
        DeviceSubtype.OUTDOOR_SCREEN -> R.drawable.ic_outdoor_screen
        DeviceSubtype.PERGOLA -> R.drawable.ic_pergola
        DeviceSubtype.AWNING -> R.drawable.ic_awning
        DeviceSubtype.ROLLER_SHADE -> R.drawable.ic_roller_shade
        DeviceSubtype.ROMAN -> R.drawable.ic_roman
        DeviceSubtype.DRAPE -> R.drawable.ic_drape
        DeviceSubtype.VENETIAN -> R.drawable.ic_venetian
        DeviceSubtype.PLEAT -> R.drawable.ic_pleat
        DeviceSubtype.VERTICAL_BLIND -> R.drawable.ic_vertical_blind
        DeviceSubtype.CURTAIN -> R.drawable.ic_curtain
        DeviceSubtype.SHUTTER -> R.drawable.ic_shutter
        DeviceSubtype.SHEER -> R.drawable.ic_sheer
        DeviceSubtype.BLACKOUT -> R.drawable.ic_blackout
        DeviceSubtype.ZEBRA -> R.drawable.ic_zebra
        // GENERAL uses the plain ic_light drawable, the same one DeviceType.LIGHT returns from
        // iconImageResource.
        DeviceSubtype.GENERAL -> R.drawable.ic_light
        DeviceSubtype.MEDIUM_ACCENT -> R.drawable.ic_medium_accent
        DeviceSubtype.LARGE_ACCENT -> R.drawable.ic_large_accent
        DeviceSubtype.WALL_WASH -> R.drawable.ic_wall_wash
        DeviceSubtype.PATH_LIGHT -> R.drawable.ic_path_light
    }

/**
 * These are fixed English strings, not resources, so analytics values stay the same whatever the
 * device locale; ZEBRA reports as Zebra Shade rather than Zebra.
 */
val DeviceSubtype.analyticsName: String
    get() {
        return when (this) {
            DeviceSubtype.OUTDOOR_SCREEN -> "Outdoor Screen"
            DeviceSubtype.PERGOLA -> "Pergola"
            DeviceSubtype.AWNING -> "Awning"
            DeviceSubtype.ROLLER_SHADE -> "Roller Shade"
            DeviceSubtype.ROMAN -> "Roman"
            DeviceSubtype.DRAPE -> "Drape"
            DeviceSubtype.VENETIAN -> "Venetian"
            DeviceSubtype.PLEAT -> "Pleat"
            DeviceSubtype.VERTICAL_BLIND -> "Vertical Blind"
            DeviceSubtype.CURTAIN -> "Curtain"
            DeviceSubtype.SHUTTER -> "Shutter"
            DeviceSubtype.SHEER -> "Sheer"
            DeviceSubtype.BLACKOUT -> "Blackout"
            DeviceSubtype.ZEBRA -> "Zebra Shade"
            DeviceSubtype.GENERAL -> "General"
            DeviceSubtype.MEDIUM_ACCENT -> "Medium Accent"
            DeviceSubtype.LARGE_ACCENT -> "Large Accent"
            DeviceSubtype.WALL_WASH -> "Wall Wash"
            DeviceSubtype.PATH_LIGHT -> "Path Light"
        }
    }

/**
 * Uses TextUtils.concat with getText rather than getString, so any styling spans in either
 * resource are kept in the returned CharSequence. The default_in_parentheses text is appended
 * directly after the title.
 */
@Suppress("MemberVisibilityCanBePrivate")
fun DeviceSubtype.titleWithDefault(context: Context): CharSequence = TextUtils.concat(
    context.getText(this.titleRes),
    context.getText(R.string.default_in_parentheses)
)
