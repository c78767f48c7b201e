/*
 * Turns DeviceActionType values into user-facing text and value hints. friendlyActionName maps
 * each known type to a string resource and otherwise falls back to splitting the type's camel-case
 * value. friendlyDeviceActionName swaps in "turn on" wording for three setters, and
 * friendlyActionWithArgument joins the action name, an argument and the unit from unit().
 * getMinValue and getMaxValue read per-device bounds from DeviceProperties for the few actions
 * that have them.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.extensions.splitCamelCase

/**
 * The when yields a resource id or null. Only a non-null id goes through context.getString; a null
 * result falls through to value.splitCamelCase(), so an unlisted type still gets a readable label
 * rather than failing.
 */
fun DeviceActionType.friendlyActionName(context: Context): String = when (this) {
	DeviceActionType.SET_UP_LIGHT_BRIGHTNESS -> R.string.action_set_up_light_brightness
	DeviceActionType.SET_DOWN_LIGHT_BRIGHTNESS -> R.string.action_set_down_light_brightness
	DeviceActionType.INCREASE_UP_LIGHT_BRIGHTNESS -> R.string.action_increase_up_light_brightness
	DeviceActionType.DECREASE_UP_LIGHT_BRIGHTNESS -> R.string.action_decrease_up_light_brightness
	DeviceActionType.INCREASE_DOWN_LIGHT_BRIGHTNESS -> R.string.action_increase_down_light_brightness
	DeviceActionType.DECREASE_DOWN_LIGHT_BRIGHTNESS -> R.string.action_decrease_down_light_brightness
	DeviceActionType.CYCLE_UP_LIGHT_BRIGHTNESS -> R.string.action_cycle_up_light_brightness
	DeviceActionType.CYCLE_DOWN_LIGHT_BRIGHTNESS -> R.string.action_cycle_down_light_brightness
	DeviceActionType.CYCLE_BRIGHTNESS -> R.string.action_cycle_brightness
	DeviceActionType.STOP -> R.string.action_stop
	DeviceActionType.TURN_ON -> R.string.action_turn_on
	DeviceActionType.TURN_OFF -> R.string.action_turn_off
	DeviceActionType.TOGGLE_POWER -> R.string.action_toggle_power
	DeviceActionType.SET_TIMER -> R.string.action_set_timer
	DeviceActionType.SET_SPEED -> R.string.action_set_speed
	DeviceActionType.INCREASE_SPEED -> R.string.action_increase_speed
	DeviceActionType.DECREASE_SPEED -> R.string.action_decrease_speed
	DeviceActionType.BREEZE_ON -> R.string.action_breeze_on
	DeviceActionType.BREEZE_OFF -> R.string.action_breeze_off
	DeviceActionType.SET_BREEZE -> R.string.action_set_breeze
	DeviceActionType.SET_DIRECTION -> R.string.action_set_direction
	DeviceActionType.TOGGLE_DIRECTION -> R.string.action_toggle_direction
	DeviceActionType.TURN_LIGHT_ON -> R.string.action_turn_light_on
	DeviceActionType.TURN_LIGHT_OFF -> R.string.action_turn_light_off
	DeviceActionType.TOGGLE_LIGHT -> R.string.action_toggle_light
	DeviceActionType.SET_BRIGHTNESS -> R.string.action_set_brightness
	DeviceActionType.INCREASE_BRIGHTNESS -> R.string.action_increase_brightness
	DeviceActionType.DECREASE_BRIGHTNESS -> R.string.action_decrease_brightness
	DeviceActionType.START_DIMMER -> R.string.action_start_dimmer
	DeviceActionType.TURN_UP_LIGHT_ON -> R.string.action_turn_up_light_on
	DeviceActionType.TURN_DOWN_LIGHT_ON -> R.string.action_turn_down_light_on
	DeviceActionType.TURN_UP_LIGHT_OFF -> R.string.action_turn_up_light_off
	DeviceActionType.TURN_DOWN_LIGHT_OFF -> R.string.action_turn_down_light_off
	DeviceActionType.TOGGLE_UP_LIGHT -> R.string.action_toggle_up_light
	DeviceActionType.TOGGLE_DOWN_LIGHT -> R.string.action_toggle_down_light
	DeviceActionType.START_UP_LIGHT_DIMMER -> R.string.action_start_up_light_dimmer
	DeviceActionType.START_DOWN_LIGHT_DIMMER -> R.string.action_start_down_light_dimmer
	DeviceActionType.START_INCREASING_BRIGHTNESS -> R.string.action_start_increasing_brightness
	DeviceActionType.START_DECREASING_BRIGHTNESS -> R.string.action_start_decreasing_brightness
	DeviceActionType.INCREASE_TEMPERATURE -> R.string.action_increase_temperature
	DeviceActionType.DECREASE_TEMPERATURE -> R.string.action_decrease_temperature
	DeviceActionType.SWITCH_MODE -> R.string.action_switch_mode
	DeviceActionType.SET_FP_FAN -> R.string.action_set_fp_fan
	DeviceActionType.TURN_FP_FAN_ON -> R.string.action_turn_fp_fan_on
	DeviceActionType.TURN_FP_FAN_OFF ->R.string.action_turn_fp_fan_off
	DeviceActionType.INCREASE_FLAME -> R.string.action_increase_flame
	DeviceActionType.DECREASE_FLAME -> R.string.action_decrease_flame
	DeviceActionType.SET_FLAME -> R.string.action_set_flame
	DeviceActionType.OPEN -> R.string.action_open
	DeviceActionType.CLOSE -> R.string.action_close
	DeviceActionType.HOLD -> R.string.action_hold
	DeviceActionType.RAISE -> R.string.action_raise
	DeviceActionType.LOWER -> R.string.action_lower
	DeviceActionType.PRESET -> R.string.action_preset
	DeviceActionType.PAIR -> R.string.action_pair
	DeviceActionType.TOGGLE_OPEN -> R.string.action_toggle_open
	DeviceActionType.TILT_OPEN -> R.string.action_tilt_open
	DeviceActionType.TILT_CLOSE -> R.string.action_tilt_close
	DeviceActionType.TOGGLE_TILT -> R.string.action_toggle_tilt
	DeviceActionType.TILT_STEP_OPEN -> R.string.action_tilt_step_open
	DeviceActionType.TILT_STEP_CLOSE -> R.string.action_tilt_step_close
	DeviceActionType.SET_POSITION -> R.string.action_set_position
	DeviceActionType.INCREASE_POSITION -> R.string.action_increase_position
	DeviceActionType.DECREASE_POSITION -> R.string.action_decrease_position
	DeviceActionType.SET_POSITION_MODE -> R.string.action_set_position_mode
	DeviceActionType.SET_UPPER_RAIL_POSITION -> R.string.action_set_upper_rail_position
	DeviceActionType.SET_LOWER_RAIL_POSITION -> R.string.action_set_lower_rail_position
	DeviceActionType.SET_TILT_POSITION -> R.string.action_set_tilt_position
	DeviceActionType.SET_SHEER_POSITION -> R.string.action_set_sheer_position
	DeviceActionType.SET_BLACKOUT_POSITION -> R.string.action_set_blackout_position
	// Uses the set_color key, unlike the action_-prefixed keys around it, so any edit to that
	// string also changes this label.
	DeviceActionType.SET_HSV -> R.string.set_color
	DeviceActionType.CYCLE_COLOR_PRESET -> R.string.action_cycle_color_preset
	DeviceActionType.CYCLE_COLOR -> R.string.action_cycle_color
	DeviceActionType.CYCLE_COLOR_TEMP -> R.string.action_cycle_color_temp
	DeviceActionType.CYCLE_COLOR_TEMP_PRESET -> R.string.action_cycle_color_temp_preset
	DeviceActionType.SET_COLOR_TEMP -> R.string.action_set_color_temp
	DeviceActionType.INCREASE_COLOR_TEMP -> R.string.action_increase_color_temp
	DeviceActionType.DECREASE_COLOR_TEMP -> R.string.action_decrease_color_temp
	DeviceActionType.RUN -> R.string.action_run
	DeviceActionType.SET_HEAT -> R.string.action_set_heat
	DeviceActionType.INCREASE_HEAT -> R.string.action_increase_heat
	DeviceActionType.DECREASE_HEAT -> R.string.action_decrease_heat
	DeviceActionType.HEAT_PRESET_NEXT -> R.string.action_heat_preset_next
	DeviceActionType.HEAT_PRESET_PREV -> R.string.action_heat_preset_prev
	DeviceActionType.SET_UPPER_LIMIT -> R.string.action_set_upper_limit
	DeviceActionType.SET_LOWER_LIMIT -> R.string.action_set_lower_limit
	DeviceActionType.DELETE_UPPER_LIMIT -> R.string.action_delete_upper_limit
	// Types not listed above hit the else branch and get their label from splitCamelCase. Adding a
	// case here with a new string resource is what replaces that generated text.
	DeviceActionType.DELETE_LOWER_LIMIT -> R.string.action_delete_lower_limit
	else -> null
}?.let(context::getString) ?: value.splitCamelCase()


/**
 * SET_SPEED, SET_BRIGHTNESS and SET_HEAT get wording that also turns the device on. Every other
 * type delegates to friendlyActionName, so the two functions differ only for these three.
 */
fun DeviceActionType.friendlyDeviceActionName(context: Context): String = when (this) {
	DeviceActionType.SET_SPEED -> context.getString(R.string.action_turn_on_with_speed)
	DeviceActionType.SET_BRIGHTNESS -> context.getString(R.string.turn_light_on_with_brightness)
	DeviceActionType.SET_HEAT -> context.getString(R.string.turn_on_and_set_heat)
	else -> friendlyActionName(context)
}

/**
 * Gives "%" for the brightness and position setters and "K" for color temperature. Every other
 * type gets an empty string, which leaves the unit slot in friendlyActionWithArgument blank.
 */
fun DeviceActionType.unit() = when (this) {
	DeviceActionType.SET_UP_LIGHT_BRIGHTNESS -> "%"
	DeviceActionType.SET_DOWN_LIGHT_BRIGHTNESS -> "%"
	DeviceActionType.SET_BRIGHTNESS -> "%"
	DeviceActionType.SET_POSITION -> "%"
	DeviceActionType.SET_COLOR_TEMP -> "K"
	else -> ""
}

/**
 * Without an argument it returns the plain friendlyActionName, not the "turn on" variant. With
 * one, the name, argument.toString() and unit() fill the action_to_argument_with_unit format. For
 * example, SET_BRIGHTNESS with 50 passes the brightness label, "50" and "%".
 */
fun DeviceActionType.friendlyActionWithArgument(context: Context, argument: Any? = null): String {
	var sentence = friendlyActionName(context)

	// Only null skips formatting; an argument of 0 or an empty string is still inserted.
	if (argument != null) {
		sentence = context.getString(R.string.action_to_argument_with_unit, sentence, argument.toString(), unit())
	}

	return sentence
}

/**
 * Only SET_TILT_POSITION and SET_COLOR_TEMP have a lower bound. Null comes back for other types,
 * for null properties, or when that property is unset, so a caller needs its own default.
 */
fun DeviceActionType.getMinValue(properties: DeviceProperties?): Int? {
	return when (this) {
		DeviceActionType.SET_TILT_POSITION -> properties?.minTilt
		DeviceActionType.SET_COLOR_TEMP -> properties?.minColorTemp
		else -> null
	}
}

/**
 * Same null rules as getMinValue. SET_SPEED has a maximum here but no minimum there, so its lower
 * bound is always null.
 */
fun DeviceActionType.getMaxValue(properties: DeviceProperties?): Int? {
	return when (this) {
		DeviceActionType.SET_SPEED -> properties?.maxSpeed
		DeviceActionType.SET_TILT_POSITION -> properties?.maxTilt
		DeviceActionType.SET_COLOR_TEMP -> properties?.maxColorTemp
		else -> null
	}
}
