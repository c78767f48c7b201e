/*
 * Maps DeviceType values to their string, plural and drawable resources and to English analytics
 * names, and lists the types offered as supported. Each mapping is a stateless when, and most end
 * in an else that falls back to generic device resources. Types without their own entry, such as
 * AIR_CONDITIONER in the icon mappings, therefore get generic names and images.
 */
package io.brivenia.bondapp.shared.extensions

import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

import io.brivenia.bondapp.R

import brivenia.io.bondcommons.enums.DeviceType

/**
 * Builds a new ArrayList of six types, in this order, on every read. CANDLE, SMART_SWITCH and the
 * other types still have resource mappings below but are not in this list.
 */
val DeviceType.Companion.supportedDeviceTypes: List<DeviceType>
    get() = arrayListOf(
        DeviceType.CEILING_FAN,
        DeviceType.SHADES,
        DeviceType.LIGHT,
        DeviceType.FIREPLACE,
        DeviceType.HEATER,
        DeviceType.GENERIC
    )

/**
 * Matches nameResource except for GENERIC, which maps to generic_device here, whereas nameResource
 * sends GENERIC through its else to device.
 */
@get:StringRes
val DeviceType.titleResource: Int
    get() {
        return when (this) {
            DeviceType.CEILING_FAN -> R.string.ceiling_fan
            DeviceType.FIREPLACE -> R.string.fireplace
            DeviceType.HEATER -> R.string.heater
            DeviceType.CANDLE -> R.string.ludela
            DeviceType.SHADES -> R.string.shade_and_awning
            DeviceType.GENERIC -> R.string.generic_device
            DeviceType.LIGHT -> R.string.light
            DeviceType.SMART_SWITCH -> R.string.type_switch
            else -> R.string.device
        }
    }

/**
 * GENERIC, SMART_SWITCH and any unlisted type share generic_device_short_name, and CANDLE reuses
 * the same string as its full title.
 */
@get:StringRes
val DeviceType.shortNameResource: Int
    get() {
        return when (this) {
            DeviceType.CEILING_FAN -> R.string.ceiling_fan_short_name
            DeviceType.FIREPLACE -> R.string.fireplace_short_name
            DeviceType.HEATER -> R.string.heater_short_name
            DeviceType.CANDLE -> R.string.ludela
            DeviceType.SHADES -> R.string.shades_short_name
            DeviceType.LIGHT -> R.string.light_shortname
            else -> R.string.generic_device_short_name
        }
    }

@get:StringRes
val DeviceType.nameResource: Int
    get() {
        return when (this) {
            DeviceType.CEILING_FAN -> R.string.ceiling_fan
            DeviceType.FIREPLACE -> R.string.fireplace
            DeviceType.HEATER -> R.string.heater
            DeviceType.CANDLE -> R.string.ludela
            DeviceType.SHADES -> R.string.shade_and_awning
            DeviceType.LIGHT -> R.string.light
            DeviceType.SMART_SWITCH -> R.string.type_switch
            else -> R.string.device
        }
    }

/**
 * A plurals resource for a quantity lookup such as Resources.getQuantityString. It covers more
 * types than the other mappings, adding AIR_CONDITIONER, GARAGE_DOOR and BIDET, while GENERIC and
 * UNKNOWN take devices.
 */
@get:PluralsRes
val DeviceType.pluralNameResource: Int
    get() = when (this) {
        DeviceType.CEILING_FAN -> R.plurals.ceiling_fans
        DeviceType.FIREPLACE -> R.plurals.fireplaces
        DeviceType.HEATER -> R.plurals.heaters
        DeviceType.CANDLE -> R.plurals.candles
        DeviceType.SHADES -> R.plurals.shades
        DeviceType.LIGHT -> R.plurals.lights
        DeviceType.SMART_SWITCH -> R.plurals.switches
        DeviceType.AIR_CONDITIONER -> R.plurals.air_conditioners
        DeviceType.GARAGE_DOOR -> R.plurals.garage_doors
        DeviceType.BIDET -> R.plurals.bidets
        else -> R.plurals.devices
    }

/**
 * Only six types have their own banner; SMART_SWITCH and all remaining types use banner_generic.
 */
@get:DrawableRes
val DeviceType.bannerImageResource: Int
    get() {
        return when (this) {
            DeviceType.CEILING_FAN -> R.drawable.banner_fan
            DeviceType.FIREPLACE -> R.drawable.banner_flame
            DeviceType.HEATER -> R.drawable.banner_heater
            DeviceType.CANDLE -> R.drawable.banner_ludela
            DeviceType.SHADES -> R.drawable.banner_shades
            DeviceType.LIGHT -> R.drawable.banner_light
            else -> R.drawable.banner_generic
        }
    }

@get:DrawableRes
val DeviceType.iconImageResource: Int
    get() {
        return when (this) {
            DeviceType.CEILING_FAN -> R.drawable.ic_fan
            DeviceType.FIREPLACE -> R.drawable.ic_fireplace
            DeviceType.HEATER -> R.drawable.ic_heater
            DeviceType.CANDLE -> R.drawable.ic_candle
            DeviceType.SHADES -> R.drawable.ic_shades
            DeviceType.LIGHT -> R.drawable.ic_light
            DeviceType.SMART_SWITCH -> R.drawable.ic_smart_plug
            else -> R.drawable.ic_generic_device
        }
    }

/**
 * CANDLE returns the same ic_candle drawable as iconImageResource, so it has no outlined variant.
 */
@get:DrawableRes
val DeviceType.iconOutlinedImageResource: Int
    get() {
        return when (this) {
            DeviceType.CEILING_FAN -> R.drawable.ic_fan_outlined
            DeviceType.FIREPLACE -> R.drawable.ic_fireplace_outlined
            DeviceType.HEATER -> R.drawable.ic_heater_outlined
            DeviceType.CANDLE -> R.drawable.ic_candle
            DeviceType.SHADES -> R.drawable.ic_shades_outlined
            DeviceType.LIGHT -> R.drawable.ic_light_outlined
            DeviceType.SMART_SWITCH -> R.drawable.ic_smart_plug_outlined
            else -> R.drawable.ic_generic_device_outlined
        }
    }

/**
 * Covers all twelve types with no else, so a new DeviceType value will not compile until it is
 * given a name here. The values are fixed English strings, whatever the locale.
 */
val DeviceType.analyticsName: String
    get() {
        return when (this) {
            DeviceType.CEILING_FAN -> "Ceiling Fan"
            DeviceType.FIREPLACE -> "Fireplace"
            DeviceType.HEATER -> "Heater"
            DeviceType.CANDLE -> "Candle"
            DeviceType.SHADES -> "Shades"
            DeviceType.GENERIC -> "Generic"
            DeviceType.LIGHT -> "Light"
            DeviceType.SMART_SWITCH -> "Switch"
            DeviceType.AIR_CONDITIONER -> "Air Conditioner"
            DeviceType.GARAGE_DOOR -> "Garage Door"
            DeviceType.BIDET -> "Bidet"
            DeviceType.UNKNOWN -> "Unknown"
        }
    }
