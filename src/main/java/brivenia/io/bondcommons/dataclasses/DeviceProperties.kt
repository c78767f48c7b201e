/*
 * Wraps a topic tree node and exposes its key-to-JSON map as typed, nullable device properties.
 * Construction and every assignment to node call fromNode, which reloads values from the node, and
 * every getter reads values again on each access. Any getter yields null when values is null or
 * its key is absent, and otherwise the ...OrNull extension used decides the conversion. fromValues
 * builds an instance from a plain map under the topic "properties", and toString serializes the
 * node itself.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.util.HashMap

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asBooleanOrNullIniOS
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asLongOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject

class DeviceProperties(
    initialNode: TopicTreeNode
) {
    /**
     * Reassigned whole, never merged, and only by fromNode, so it reflects whatever node.values
     * returned at construction or at the last node assignment.
     */
    var values : HashMap<String, JsonElement>? = null

    var node = initialNode
        set(value) {
            // The backing field must be written before fromNode runs, because fromNode reads node;
            // swapping these two lines would reload the previous node's values.
            field = value
            fromNode()
        }

    /**
     * Each key is the JSON field name looked up in values, and several differ from the constant
     * name: MOTOR_ID reads "bond_id" and ACT_AS_ONE_WAY reads "act_1way".
     */
    enum class Keys (val key : String) {
        ADDRESS("addr"),
        MAX_SPEED("max_speed"),
        TRUST_STATE("trust_state"),
        BRANDING_PROFILE("branding_profile"),
        PAIRING_ASSETS_KEY("pairing_assets_key"),
        FEATURE_LIGHT("feature_light"),
        FEATURE_UP_DOWN_LIGHT("feature_up_down_light"),
        FEATURE_BRIGHTNESS("feature_brightness"),
        FEATURE_POSITION("feature_position"),
        FEATURE_TILT("feature_tilt"),
        MIN_TILT("min_tilt"),
        MAX_TILT("max_tilt"),
        COURSE_TIME("course_time"),
        MIN_COLOR_TEMP("min_color_temp"),
        MAX_COLOR_TEMP("max_color_temp"),
        LOW_END_TRIM("low_end_trim"),
        OPEN_DOWN("open_down"),
        MECHO_UID("mecho_uid"),
        MOTOR_ID("bond_id"),
        FEATURE_SET_LIMIT("feature_set_limit"),
        ACT_AS_ONE_WAY("act_1way"),
        IS_TWO_WAY("is_2way"),
        IS_PAIRED("is_paired"),
        LIMITS_ORDER("limits_order"),
        LIMITS_SET("limits_set"),
        UPPER_LIMIT_SET("upper_limit_set"),
        LOWER_LIMIT_SET("lower_limit_set"),
        LIMITS_TYPE("limits_type"),
        DEFAULT_AUTO_TIMER_S("default_auto_timer_s"),
        FEATURE_HEAT("feature_heat"),
        FIXTURE_ADDRESS("fixture_address"),
        IS_LEGACY_DEVICE("is_legacy_device"),
        FIRMWARE_TARGET("firmware_target"),
        FIRMWARE_VERSION("firmware_version"),
        GRABER_PIN("graber_pin"),
        GRABER_ACCT("graber_acct");

        companion object
    }

    /**
     * Builds a TopicTreeNode from the given content and topic and delegates to the primary
     * constructor, whose init block then loads values from it.
     */
    constructor(content: JsonObject, topic: String) : this(
        TopicTreeNode.create("", topic, content, null, true)
    )

    /**
     * A property initializer does not invoke the custom setter, so values would stay null without
     * this explicit load.
     */
    init {
        fromNode()
    }

    /**
     * Getters hold no cached state; they re-read values on each call, so they follow node
     * reassignments immediately.
     */
    val address get() = values?.get(Keys.ADDRESS.key)?.asStringOrNull()
    val maxSpeed get() = values?.get(Keys.MAX_SPEED.key)?.asIntOrNull()
    val trustState get() = values?.get(Keys.TRUST_STATE.key)?.asBooleanOrNull()
    val brandingProfile get() = values?.get(Keys.BRANDING_PROFILE.key)?.asStringOrNull()
    val pairingAssetsKey get() = values?.get(Keys.PAIRING_ASSETS_KEY.key)?.asStringOrNull()
    val featureLight get() = values?.get(Keys.FEATURE_LIGHT.key)?.asBooleanOrNull()
    val featureUpDown get() = values?.get(Keys.FEATURE_UP_DOWN_LIGHT.key)?.asBooleanOrNull()
    val featureBrightness get() = values?.get(Keys.FEATURE_BRIGHTNESS.key)?.asBooleanOrNull()
    val featurePosition get() = values?.get(Keys.FEATURE_POSITION.key)?.asBooleanOrNull()
    val featureTilt get() = values?.get(Keys.FEATURE_TILT.key)?.asBooleanOrNull()
    val minTilt get() = values?.get(Keys.MIN_TILT.key)?.asIntOrNull()
    val maxTilt get() = values?.get(Keys.MAX_TILT.key)?.asIntOrNull()
    val courseTime get() = values?.get(Keys.COURSE_TIME.key)?.asLongOrNull()
    val minColorTemp get() = values?.get(Keys.MIN_COLOR_TEMP.key)?.asIntOrNull()
    val maxColorTemp get() = values?.get(Keys.MAX_COLOR_TEMP.key)?.asIntOrNull()
    val lowEndTrim get() = values?.get(Keys.LOW_END_TRIM.key)?.asIntOrNull()
    val openDown get() = values?.get(Keys.OPEN_DOWN.key)?.asBooleanOrNull()
    val mechoUid get() = values?.get(Keys.MECHO_UID.key)?.asIntOrNull()
    val motorID get() = values?.get(Keys.MOTOR_ID.key)?.asStringOrNull()
    /**
     * This flag and the ones grouped after it use the asBooleanOrNullIniOS extension property
     * instead of asBooleanOrNull, so their conversion can differ from the other boolean flags;
     * keep the same extension when adding related keys.
     */
    val featureSetLimit get() = values?.get(Keys.FEATURE_SET_LIMIT.key)?.asBooleanOrNullIniOS

    val actAsOneWay get() = values?.get(Keys.ACT_AS_ONE_WAY.key)?.asBooleanOrNullIniOS
    val isTwoWay get() = values?.get(Keys.IS_TWO_WAY.key)?.asBooleanOrNullIniOS
    val isPaired get() = values?.get(Keys.IS_PAIRED.key)?.asBooleanOrNullIniOS

    /**
     * Null when the key is missing or asJsonArrayOrNull gives null; elements for which
     * asStringOrNull gives null are dropped instead of failing the whole list.
     */
    val limitsOrder
        get() = values?.get(Keys.LIMITS_ORDER.key)?.asJsonArrayOrNull()?.mapNotNull { it.asStringOrNull() }
    val limitsSet get() = values?.get(Keys.LIMITS_SET.key)?.asBooleanOrNullIniOS
    val upperLimitSet get() = values?.get(Keys.UPPER_LIMIT_SET.key)?.asBooleanOrNullIniOS
    val lowerLimitSet get() = values?.get(Keys.LOWER_LIMIT_SET.key)?.asBooleanOrNullIniOS

    val limitsType get() = values?.get(Keys.LIMITS_TYPE.key)?.asStringOrNull()
    val defaultAutoTimerS get() = values?.get(Keys.DEFAULT_AUTO_TIMER_S.key)?.asIntOrNull()
    val featureHeat get() = values?.get(Keys.FEATURE_HEAT.key)?.asBooleanOrNull()
    val fixtureAddress get() = values?.get(Keys.FIXTURE_ADDRESS.key)?.asStringOrNull()
    val isLegacyDevice get() = values?.get(Keys.IS_LEGACY_DEVICE.key)?.asBooleanOrNull()

    val firmwareTarget get() = values?.get(Keys.FIRMWARE_TARGET.key)?.asStringOrNull()
    val firmwareVersion get() = values?.get(Keys.FIRMWARE_VERSION.key)?.asStringOrNull()
    val graberPin get() = values?.get(Keys.GRABER_PIN.key)?.asStringOrNull()
    val graberAcct get() = values?.get(Keys.GRABER_ACCT.key)?.asStringOrNull()

    /**
     * True only when both keys resolve to non-null strings; either one missing, or values being
     * null, gives false.
     */
    val isGraberAdopted get() = graberPin != null && graberAcct != null

    private fun fromNode() {
        values = node.values
    }

    companion object {
        /**
         * Returns null when the map cannot be turned into a JsonObject; otherwise the content is
         * wrapped under the fixed topic "properties".
         */
        fun fromValues(values: Map<String, JsonElement?>) : DeviceProperties? {
            val content = values.toJsonObject()
            return if(content == null) null
            else DeviceProperties(content, "properties")
        }
    }

    override fun toString(): String {
        // Serializes the node rather than values, so the output comes from the node's own JSON
        // conversion.
        return node.toJsonObject().toString()
    }
}
