/*
 * Enumerates device action kinds, each paired with the exact string that names it outside Kotlin.
 * fromString maps such a string back to its constant by scanning values() in declaration order and
 * comparing against value. When nothing matches, including null input, it reports an error through
 * BondLogger with a LoggerFakeException and a file:line string, then returns null instead of
 * throwing, so callers must handle a null result.
 */
package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.exceptions.LoggerFakeException

/**
 * value holds the case-sensitive string that fromString matches; it is separate from the Kotlin
 * constant name, so renaming a constant leaves parsing unchanged, but editing a value string
 * changes which inputs are accepted.
 */
enum class DeviceActionType(val value: String) {
    SET_UP_LIGHT_BRIGHTNESS("SetUpLightBrightness"),
    SET_DOWN_LIGHT_BRIGHTNESS("SetDownLightBrightness"),
    INCREASE_UP_LIGHT_BRIGHTNESS("IncreaseUpLightBrightness"),
    DECREASE_UP_LIGHT_BRIGHTNESS("DecreaseUpLightBrightness"),
    INCREASE_DOWN_LIGHT_BRIGHTNESS("IncreaseDownLightBrightness"),
    DECREASE_DOWN_LIGHT_BRIGHTNESS("DecreaseDownLightBrightness"),
    CYCLE_UP_LIGHT_BRIGHTNESS("CycleUpLightBrightness"),
    CYCLE_DOWN_LIGHT_BRIGHTNESS("CycleDownLightBrightness"),
    CYCLE_BRIGHTNESS("CycleBrightness"),
    SET_HSV("SetHSV"),
    SET_RGB("SetRGB"),
    SET_RGBW("SetRGBW"),
    CYCLE_COLOR_PRESET("CycleColorPreset"),

    STOP("Stop"),
    TURN_ON("TurnOn"),
    TURN_OFF("TurnOff"),
    TOGGLE_POWER("TogglePower"),
    SET_TIMER("SetTimer"),
    SET_SPEED("SetSpeed"),
    INCREASE_SPEED("IncreaseSpeed"),
    DECREASE_SPEED("DecreaseSpeed"),
    BREEZE_ON("BreezeOn"),
    BREEZE_OFF("BreezeOff"),
    SET_BREEZE("SetBreeze"),
    SET_DIRECTION("SetDirection"),
    TOGGLE_DIRECTION("ToggleDirection"),

    TURN_LIGHT_ON("TurnLightOn"),
    TURN_LIGHT_OFF("TurnLightOff"),
    TOGGLE_LIGHT("ToggleLight"),
    SET_BRIGHTNESS("SetBrightness"),
    INCREASE_BRIGHTNESS("IncreaseBrightness"),
    DECREASE_BRIGHTNESS("DecreaseBrightness"),
    START_DIMMER("StartDimmer"),

    TURN_UP_LIGHT_ON("TurnUpLightOn"),
    TURN_DOWN_LIGHT_ON("TurnDownLightOn"),
    TURN_UP_LIGHT_OFF("TurnUpLightOff"),
    TURN_DOWN_LIGHT_OFF("TurnDownLightOff"),
    TOGGLE_UP_LIGHT("ToggleUpLight"),
    TOGGLE_DOWN_LIGHT("ToggleDownLight"),
    START_UP_LIGHT_DIMMER("StartUpLightDimmer"),
    START_DOWN_LIGHT_DIMMER("StartDownLightDimmer"),
    START_INCREASING_BRIGHTNESS("StartIncreasingBrightness"),
    START_DECREASING_BRIGHTNESS("StartDecreasingBrightness"),
    INCREASE_TEMPERATURE("IncreaseTemperature"),
    DECREASE_TEMPERATURE("DecreaseTemperature"),

    SWITCH_MODE("SwitchMode"),
    SET_FP_FAN("SetFpFan"),
    TURN_FP_FAN_ON("TurnFpFanOn"),
    TURN_FP_FAN_OFF("TurnFpFanOff"),
    INCREASE_FLAME("IncreaseFlame"),
    DECREASE_FLAME("DecreaseFlame"),
    SET_FLAME("SetFlame"),

    OPEN("Open"),
    CLOSE("Close"),
    RAISE("Raise"),
    LOWER("Lower"),
    HOLD("Hold"),
    PRESET("Preset"),
    PAIR("Pair"),
    UNPAIR("Unpair"),
    UNPAIR_SELF("UnpairSelf"),
    TOGGLE_OPEN("ToggleOpen"),
    TILT_OPEN("TiltOpen"),
    TILT_CLOSE("TiltClose"),
    TOGGLE_TILT("ToggleTilt"),
    TILT_STEP_OPEN("TiltStepOpen"),
    TILT_STEP_CLOSE("TiltStepClose"),
    SET_POSITION("SetPosition"),
    INCREASE_POSITION("IncreasePosition"),
    DECREASE_POSITION("DecreasePosition"),
    SET_POSITION_MODE("SetPositionMode"),
    SET_UPPER_RAIL_POSITION("SetUpperRailPosition"),
    SET_LOWER_RAIL_POSITION("SetLowerRailPosition"),
    SET_TILT_POSITION("SetTiltPosition"),
    SET_SHEER_POSITION("SetSheerPosition"),
    SET_BLACKOUT_POSITION("SetBlackoutPosition"),

    SET_COLOR_TEMP("SetColorTemp"),
    INCREASE_COLOR_TEMP("IncreaseColorTemp"),
    DECREASE_COLOR_TEMP("DecreaseColorTemp"),
    CYCLE_COLOR_TEMP("CycleColorTemp"),
    CYCLE_COLOR_TEMP_PRESET("CycleColorTempPreset"),

    HOME_SHIELD_ON("HomeShieldOn"),
    HOME_SHIELD_OFF("HomeShieldOff"),
    HOME_SHIELD_TOGGLE("HomeShieldToggle"),

    CYCLE_COLOR("CycleColor"),
    RUN("Run"),

    SET_HEAT("SetHeat"),
    INCREASE_HEAT("IncreaseHeat"),
    DECREASE_HEAT("DecreaseHeat"),
    HEAT_PRESET_NEXT("HeatPresetNext"),
    HEAT_PRESET_PREV("HeatPresetPrev"),

    RAISE_STEP("RaiseStep"),
    LOWER_STEP("LowerStep"),
    RAISE_STEP_LONG("RaiseStepLong"),
    LOWER_STEP_LONG("LowerStepLong"),
    SET_UPPER_LIMIT("SetUpperLimit"),
    SET_LOWER_LIMIT("SetLowerLimit"),
    MOTOR_DIRECTION("MotorDirection"),
    SWITCH_MODE_NORMAL("SwitchModeNormal"),
    DELETE_UPPER_LIMIT("DeleteUpperLimit"),
    DELETE_LOWER_LIMIT("DeleteLowerLimit"),
    SET_PRESET("SetPreset"),

    SYNC_STATUS("SyncStatus"),
    SHADES_UP("ShadesUp"),
    /**
     * The semicolon ends the constant list and is required because the companion object follows.
     */
    SHADES_DOWN("ShadesDown");

    companion object {
        /**
         * Accepts null so an optional field can be passed directly; null never equals any value
         * string here, so it takes the failure path, is logged, and yields null.
         */
        fun fromString(stringValue: String?): DeviceActionType? {
            // Matching is exact: "TurnOn" gives TURN_ON, while "turnOn" or "TurnOn " finds
            // nothing. find stops at the first match in declaration order, and values() builds a
            // new array on every call.
            var returnValue = values().find { it.value == stringValue  }
            // A parse failure is only reported, never thrown; execution still reaches the return.
            if (returnValue == null) {
                val logger: LoggerInterface = BondLogger
                val message = "Action '$stringValue' could not be parsed!"
                // Reports the calling location as "file:line"
                val caller = Throwable().stackTrace[0]
                // The message is passed both as text and inside the exception, with the file:line
                // string as the third argument.
                logger.reportError(message, LoggerFakeException(message), "${caller.fileName}:${caller.lineNumber}")
            }
            // Null here means the input matched no constant, and the error has already been
            // reported.
            return returnValue
        }
    }
}
