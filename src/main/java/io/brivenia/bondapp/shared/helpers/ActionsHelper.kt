/*
 * Turns remote-config supported actions into argument descriptions and readable action labels. The
 * action list is loaded once and searched by action type. getArgumentForAction reads an action's
 * picker type and first argument map into an ActionArgument. getActionWithArgument uses that
 * result only to pick a formatter for time, direction, color or default text. The default
 * formatter picks its string by the action's preposition and takes its unit from the same first
 * argument map.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import com.google.gson.JsonPrimitive
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.friendlyActionName
import io.brivenia.bondapp.shared.extensions.friendlyDeviceActionName
import io.brivenia.bondapp.shared.extensions.getMaxValue
import io.brivenia.bondapp.shared.extensions.getMinValue
import io.brivenia.bondapp.shared.extensions.to24HourFormat
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondapp.shared.spannable.OutlineSpan
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.SupportedAction
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.extensions.getAsInt

object ActionsHelper {

    private const val COLOR_HSV = "color_hsv"
    private const val TIME = "time"
    private const val DEFAULT = "default"
    private const val DIRECTION = "direction"

    /**
     * Read from remote config on first access; every later lookup reuses that same list for the
     * life of the process.
     */
    val supportedActions: List<SupportedAction> by lazy {
        RemoteConfigsHelper.getSupportedActions()
    }

    //region public methods

    /**
     * Builds the argument description of a supported action from its picker type
     * @param supportedAction the action whose arguments are read
     * @param deviceProperties device values used for min and max when the arguments refer to them
     * @return an [ActionArgument] for the supported action, or null if none can be built
     */
    @Suppress("UNCHECKED_CAST")
    fun getArgumentForAction(supportedAction: SupportedAction, deviceProperties: DeviceProperties?): ActionArgument? {
        // A missing picker type, or one other than the four known names, yields null.
        val pickerType = supportedAction.pickerType ?: return null
        when (pickerType) {
            DEFAULT -> {
                // Only the first argument map is read; an absent or empty list yields null.
                val arguments = supportedAction.arguments?.firstOrNull() ?: return null
                // Each bound tries three sources in order: the action's own value from device
                // properties, a numeric "min" argument, then a "min" argument used as a key into
                // the device property values. If all of them fail, including when the key is not a
                // string, the whole method returns null.
                val min = (supportedAction.action.getMinValue(deviceProperties) ?:
                arguments["min"]?.getAsInt() ?:
                deviceProperties?.values?.get(arguments["min"] as? String ?: return null)?.asInt) ?: return null
                val step = arguments["step"]?.getAsInt() ?: return null
                val max = (supportedAction.action.getMaxValue(deviceProperties) ?:
                arguments["max"]?.getAsInt() ?:
                deviceProperties?.values?.get(arguments["max"] as? String ?: return null)?.asInt) ?: return null
                // An empty or inverted range is rejected: min 10 and max 10 gives null, while min
                // 0, max 100 and step 5 builds a Default.
                if (min >= max) return null
                // Unit and prefix are optional; a missing or non-string value becomes null.
                val unit = arguments["unit"] as? String
                val prefix = arguments["prefix"] as? String
                return ActionArgument.Default(min, max, step, unit, prefix)
            }

            TIME -> {
                val arguments = supportedAction.arguments?.firstOrNull() ?: return null
                val step = arguments["step"]?.getAsInt() ?: return null
                val unit = arguments["unit"] as? String ?: return null
                return ActionArgument.Time(step, unit)
            }

            DIRECTION -> {
                val arguments = supportedAction.arguments?.firstOrNull() ?: return null
                val forward = arguments["forward"]?.getAsInt() ?: return null
                val reverse = arguments["reverse"]?.getAsInt() ?: return null
                return ActionArgument.Direction(forward, reverse)
            }

            COLOR_HSV -> {
                // Color pickers read no arguments and always start from hue 0, saturation 0, value
                // 100.
                val hsv = HSV(h = 0, s = 0, v = 100)
                return ActionArgument.Color(hsv)
            }

            else -> return null
        }
    }

    /**
     * No argument is passed, so the title keeps the action name and unit but leaves the argument
     * slot empty.
     */
    fun getDefaultArgumentsDialogTitle(context: Context, deviceActionType: DeviceActionType): String {
        return getActionWithDefaultArgument(context, deviceActionType)
    }

    fun getActionWithArgument(context: Context, deviceActionType: DeviceActionType, argument: Any?): CharSequence? {
        // An action type absent from the supported list gives null, even when an argument is
        // supplied.
        val supportedAction = getAction(deviceActionType) ?: return null
        if (argument == null) {
            return deviceActionType.friendlyDeviceActionName(context)
        }
        // Called without device properties, so a Default range defined through property keys
        // resolves to null. Null and Default both fall to the default formatter; the result only
        // chooses a formatter.
        val actionArgument = getArgumentForAction(supportedAction, null)
        return when (actionArgument) {
            is ActionArgument.Color -> {
                val hsv = HSV.fromArgument(argument)
                getActionWithColorArgument(context, hsv?.toColor())
            }
            is ActionArgument.Time -> getActionWithTimeArgument(context, argument, supportedAction.action)
            is ActionArgument.Direction -> getActionWithDirectionArgument(context, argument)
            else -> {
                getActionWithDefaultArgument(context, supportedAction.action, argument)
            }
        }
    }
    //endregion

    //region private methods

    private fun getActionWithDefaultArgument(context: Context, actionType: DeviceActionType, argument: Any? = null): String {
        val actionName = actionType.friendlyDeviceActionName(context)
        val action = getAction(actionType) ?: return actionName
        val preposition = action.preposition ?: return actionName
        // The preposition picks one of three format strings. Each receives the action name, the
        // argument text and the unit, with empty text when the argument or unit is missing.
        return when (preposition) {
            "to" -> {
                val actionNameTo = R.string.action_to_argument_with_unit
                val argumentWithUnit = getAvailableDefaultArguments(actionType)
                val unit = argumentWithUnit?.get("unit")?.toString() ?: ""
                val argumentInt = argument?.toString() ?: ""
                context.getString(actionNameTo, actionName, argumentInt, unit)
            }

            "by" -> {
                val actionNameBy = R.string.action_by_argument_with_unit
                val argumentWithUnit = getAvailableDefaultArguments(actionType)
                val unit = argumentWithUnit?.get("unit")?.toString() ?: ""
                val argumentInt = argument?.toString() ?: ""
                context.getString(actionNameBy, actionName, argumentInt, unit)
            }

            else -> {
                val actionNameArgument = R.string.action_argument_with_unit
                val argumentWithUnit = getAvailableDefaultArguments(actionType)
                val unit = argumentWithUnit?.get("unit")?.toString() ?: ""
                val argumentInt = argument?.toString() ?: ""
                context.getString(actionNameArgument, actionName, argumentInt, unit)
            }
        }
    }

    private fun getActionWithTimeArgument(context: Context, argument: Any?, actionType: DeviceActionType): String {
        val actionName = actionType.friendlyDeviceActionName(context)
        // Only a Kotlin Int is converted to 24-hour text; any other argument type, including a
        // JSON value, leaves the time empty.
        val time = (argument as? Int)?.to24HourFormat() ?: ""
        return context.getString(R.string.x_to_x, actionName, time)
    }

    internal fun getActionWithColorArgument(context: Context, color: Int?): CharSequence {
        val text = context.getString(R.string.set_color_to) + " ⬤"
        val spannable = SpannableString(text)
        // The span covers only the last character, the appended circle, so the given color, which
        // may be null, is attached to that circle alone.
        val start = spannable.length - 1
        val end = spannable.length
        val outlineSpan = OutlineSpan(Color.BLACK, 4f, color)
        spannable.setSpan(outlineSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    private fun getActionWithDirectionArgument(context: Context, argument: Any? = null): String? {
        // The direction action is looked up by its fixed type, not by the caller's type; if it is
        // not supported, null is returned.
        val action = getAction(DeviceActionType.SET_DIRECTION) ?: return null
        val actionName = action.action.friendlyActionName(context)
        // Only a JSON primitive is decoded; any other argument returns the bare action name.
        val directionArgument = if (argument is JsonPrimitive) {
            val directionValue = argument.asInt
            val forwardArgument = action.arguments?.firstOrNull()?.get("forward")?.getAsInt()
            // A value equal to the action's "forward" argument reads as forward. Any other value,
            // or a missing forward argument, reads as reverse. With forward 1, a value of 1 gives
            // forward and a value of 0 gives reverse.
            if (forwardArgument != null) {
                if (directionValue == forwardArgument) {
                    context.getString(R.string.forward)
                } else {
                    context.getString(R.string.reverse)
                }
            }
            else {
                context.getString(R.string.reverse)
            }
        } else {
            return actionName
        }
        return context.getString(R.string.x_to_x, actionName, directionArgument)
    }

    private fun getAction(deviceActionType: DeviceActionType): SupportedAction? {
        // If the list holds duplicates, the first entry with a matching type wins.
        val action = supportedActions.firstOrNull { it.action == deviceActionType }
        return action
    }

    @Suppress("UNCHECKED_CAST")
    private fun getAvailableDefaultArguments(deviceActionType: DeviceActionType): Map<String, Any?>? {
        // This is the same first argument map that getArgumentForAction reads; its "unit" entry
        // supplies the label unit.
        return getAction(deviceActionType)?.arguments?.firstOrNull()
    }
    //endregion

}
