/*
 * Works out which actions a device can schedule, which argument values each action offers, how
 * those values are labelled, and how an action and its argument are shown as one phrase. Every
 * lookup reads RemoteConfigsHelper.availableScheduleActions, so results follow the remote config
 * that is currently loaded. getPossibleArgumentsForAction produces the values,
 * getArgumentsTitleForAction adds the config's prefix and unit to them, and getActionWithArgument
 * reuses that labelling for a single argument. HSV colour arguments get a colour rendering
 * instead.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.friendlyActionWithArgument
import io.brivenia.bondapp.shared.extensions.friendlyDeviceActionName
import io.brivenia.bondapp.shared.extensions.getMaxValue
import io.brivenia.bondapp.shared.extensions.getMinValue
import io.brivenia.bondapp.shared.extensions.localizeRc
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

object ScheduleActionsHelper {

    /** Picker type key for HSV colour arguments. */
    const val COLOR_HSV_PICKER: String = "color_hsv"

    /** Picker type intrinsically bound to an action, or null if it has none. */
    fun intrinsicPickerType(action: DeviceActionType): String? = when (action) {
        // SET_HSV is the only action with a built-in picker.
        DeviceActionType.SET_HSV -> COLOR_HSV_PICKER
        else -> null
    }

    /** Convert a raw action argument to HSV, or null if not color-based. */
    fun hsvArgumentOrNull(argument: Any?): HSV? = HSV.fromArgument(argument)

    fun prepareScheduleActionsForDevice(deviceTypes: List<DeviceType>, actions: List<String>): List<DeviceActionType> {
        // If any device in the list is a fireplace, no schedule actions are offered at all.
        if (deviceTypes.contains(DeviceType.FIREPLACE)) return emptyList()

        // Config entries whose action is null are dropped.
        val scheduleActions = RemoteConfigsHelper.availableScheduleActions
            .mapNotNull { it.action }

        return scheduleActions.filter {
            val actionExists = when {
                // TURN_ON is hidden when the device also supports SET_SPEED or SET_HEAT. For
                // example, a device listing the values of TURN_ON and SET_SPEED is offered
                // SET_SPEED but not TURN_ON.
                it == DeviceActionType.TURN_ON && actions.intersect(
                    setOf(DeviceActionType.SET_SPEED.value, DeviceActionType.SET_HEAT.value)
                ).isNotEmpty() -> false

                // In the same way, TURN_LIGHT_ON is hidden when the device supports
                // SET_BRIGHTNESS.
                it == DeviceActionType.TURN_LIGHT_ON && actions.contains(DeviceActionType.SET_BRIGHTNESS.value) -> false

                else -> true
            }
            // The result keeps the remote config's order, not the order of the device's action
            // strings.
            actionExists && actions.contains(it.value)
        }
    }

    fun getPossibleArgumentsForAction(deviceActionType: DeviceActionType, properties: DeviceProperties?): List<Any>? {
        if (deviceActionType == DeviceActionType.SET_SPEED) {
            // When maxSpeed is missing, the fallback of 3 yields speeds 1..3 and the gap is
            // reported.
            val size = properties?.maxSpeed ?: run {
                val message = "Device with set_speed action and no max_speed property."
                // The current frame's file name and line number are used as the report location.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    message,
                    LoggerFakeException(message),
                    "${element.fileName}:${element.lineNumber}"
                )
                3
            }
            // A maxSpeed of 0 or less gives an empty list, because the range is empty.
            return (1..size).toList()
        }

        val config = RemoteConfigsHelper.availableScheduleActions
            .find { it.action == deviceActionType } ?: return null

        // Bounds from the device's properties take precedence over the config's argumentMin and
        // argumentMax. If neither source gives a bound, the method returns null.
        val min = config.action?.getMinValue(properties) ?: config.argumentMin ?: return null
        val max = config.action?.getMaxValue(properties) ?: config.argumentMax ?: return null

        // Equal bounds also return null, so a single-value range offers no choices.
        if (min >= max) return null

        // With min 10, max 25 and step 10 the result is [10, 20]; max is included only when a step
        // lands on it. A missing or non-positive step becomes 1.
        val step = config.argumentStep?.takeIf { it > 0 } ?: 1

        return (min..max).step(step).toList()
    }

    fun getArgumentsTitleForAction(
        context: Context,
        arguments: List<Any>?,
        deviceActionType: DeviceActionType
    ): List<String> {
        if (arguments == null) return emptyList()
        val scheduleAction = RemoteConfigsHelper.availableScheduleActions
            .find { it.action == deviceActionType } ?: return emptyList()

        // A missing prefix or unit becomes an empty string.
        val prefix = scheduleAction.argumentPrefix?.let { it.localizeRc(context) } ?: ""

        val unit = scheduleAction.argumentUnit?.let {
            it.localizeRc(context)
        } ?: ""

        // For example, an empty prefix, a unit of "%" and an argument of 50 give "50%".
        return arguments.map { "$prefix$it$unit" }
    }

    fun getActionWithArgument(
        context: Context,
        argument: Any?,
        deviceActionType: DeviceActionType,
    ): CharSequence? {
        // Prefer colour swatch when argument is an HSV payload.
        hsvArgumentOrNull(argument)?.let { hsv ->
            return ActionsHelper.getActionWithColorArgument(context, hsv.toColor())
        }

        // A null argument, or an action with no config entry, produces no title here, so the
        // fallback below is used.
        val namedArgument = argument?.let {
            getArgumentsTitleForAction(context, listOf(argument), deviceActionType)
                .firstOrNull()
                ?.let { namedTitle ->
                    context.getString(
                        R.string.x_to_x,
                        deviceActionType.friendlyDeviceActionName(context),
                        namedTitle,
                    )
                }
        }

        return namedArgument ?: deviceActionType.friendlyActionWithArgument(context, argument)
    }
}
