/*
 * Maps the two shade limits to the device actions that set and clear them, an icon name, and
 * user-facing texts. Each text method switches to left/right wording when the subtype is DRAPE and
 * uses top/bottom wording for every other subtype. The companion parses "upper"/"lower" keys and
 * returns string resource ids for texts that cover both limits. hasLimitSet reads the matching
 * flag from a device shadow.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits

import android.content.Context
import androidx.annotation.StringRes
import io.brivenia.bondapp.R
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceSubtype

/**
 * Each constant pairs the action that stores its limit with the action that deletes it, so one
 * value serves both setting and clearing.
 */
enum class SetLimitType(
    val iconName: String,
    val action: DeviceActionType,
    val clearAction: DeviceActionType
) {
    /**
     * Shown to the user as the left limit when the subtype is DRAPE.
     */
    TOP_LIMIT(
        iconName = "open_shades",
        action = DeviceActionType.SET_UPPER_LIMIT,
        clearAction = DeviceActionType.DELETE_UPPER_LIMIT
    ),
    /**
     * Shown to the user as the right limit when the subtype is DRAPE.
     */
    BOTTOM_LIMIT(
        iconName = "close_shades",
        action = DeviceActionType.SET_LOWER_LIMIT,
        clearAction = DeviceActionType.DELETE_LOWER_LIMIT,
    );

    /**
     * For example, TOP_LIMIT with DRAPE gives set_left_limit, while TOP_LIMIT with any other
     * subtype gives set_top_limit.
     */
    fun getTitle(context: Context, subtype: DeviceSubtype): String {
        if (subtype == DeviceSubtype.DRAPE) {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.set_left_limit)
                BOTTOM_LIMIT -> context.getString(R.string.set_right_limit)
            }
        } else {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.set_top_limit)
                BOTTOM_LIMIT -> context.getString(R.string.set_bottom_limit)
            }
        }
    }

    fun getDescription(context: Context, subtype: DeviceSubtype): String {
        if (subtype == DeviceSubtype.DRAPE) {
            // Drapes use the same message for both limits.
            return context.getString(R.string.set_left_right_limit_description)

        } else {
            // Non-drape subtypes get a separate description for each limit.
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.set_top_limit_description)
                BOTTOM_LIMIT -> context.getString(R.string.set_bottom_limit_description)
            }
        }
    }

    /**
     * Uses the same mapping as getTitle: TOP_LIMIT becomes left and BOTTOM_LIMIT becomes right for
     * drapes.
     */
    fun getConfirmationText(context: Context, subtype: DeviceSubtype): String {
        if (subtype == DeviceSubtype.DRAPE) {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.confirm_left_limit)
                BOTTOM_LIMIT -> context.getString(R.string.confirm_right_limit)
            }
        } else {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.confirm_top_limit)
                BOTTOM_LIMIT -> context.getString(R.string.confirm_bottom_limit)
            }
        }
    }

    /**
     * Drape titles come from the clear_shade_* resources, while other subtypes use the
     * clear_top/bottom ones.
     */
    fun clearLimitTitle(context: Context, subtype: DeviceSubtype): String {
        if (subtype == DeviceSubtype.DRAPE) {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.clear_shade_left_limit_title)
                BOTTOM_LIMIT -> context.getString(R.string.clear_shade_right_limit_title)
            }
        } else {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.clear_top_limit_title)
                BOTTOM_LIMIT -> context.getString(R.string.clear_bottom_limit_title)
            }
        }
    }

    /**
     * Follows the same drape and non-drape split as clearLimitTitle, so a title and its message
     * always describe the same side.
     */
    fun clearLimitMessage(context: Context, subtype: DeviceSubtype): String {
        if (subtype == DeviceSubtype.DRAPE) {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.clear_shade_left_limit_message)
                BOTTOM_LIMIT -> context.getString(R.string.clear_shade_right_limit_message)
            }
        } else {
            return when (this) {
                TOP_LIMIT -> context.getString(R.string.clear_top_limit_message)
                BOTTOM_LIMIT -> context.getString(R.string.clear_bottom_limit_message)
            }
        }
    }

    companion object {

        /**
         * Matching is exact and case-sensitive, so any other key, such as "Upper", returns null
         * and callers must handle that.
         */
        fun from(key: String): SetLimitType? {
            return when (key) {
                "upper" -> TOP_LIMIT
                "lower" -> BOTTOM_LIMIT
                else -> null
            }
        }

        /**
         * Returns a resource id rather than a string, and the context argument is not read, so the
         * caller has to resolve the text itself.
         */
        @StringRes
        fun getTestLimitsDescription(context: Context, subtype: DeviceSubtype): Int {
            return when (subtype) {
                DeviceSubtype.DRAPE -> R.string.test_shade_left_right_limits_description
                else -> R.string.test_your_shade_limits_description
            }
        }

        /**
         * Like getTestLimitsDescription, this returns an id, with DRAPE as the only subtype that
         * gets left/right wording.
         */
        @StringRes
        fun getAdjustLimitsButtonText(context: Context, subtype: DeviceSubtype): Int {
            return when (subtype) {
                DeviceSubtype.DRAPE -> R.string.adjust_left_and_right_limits
                else -> R.string.adjust_top_and_bottom_limits
            }
        }
    }

    /**
     * A null shadow, null properties or a flag that is not true all give false; only an explicit
     * true counts as set.
     */
    fun hasLimitSet(deviceShadow: DeviceShadow?): Boolean {
        return when (this) {
            TOP_LIMIT -> {
                deviceShadow?.properties?.upperLimitSet == true
            }
            BOTTOM_LIMIT -> {
                deviceShadow?.properties?.lowerLimitSet == true
            }
        }
    }
}
