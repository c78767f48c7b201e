package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.datastructures.TopicTreeNode
import brivenia.io.bondcommons.enums.TapMode
import brivenia.io.bondcommons.enums.TransformerFault
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Bond Transformer info
 *
 * @param initialNode The initial [TopicTreeNode] node of the Transformer
 *
 * @constructor create a new TransformerInfo instance
 *
 */
@Suppress("unused")
class TransformerInfo(initialNode: TopicTreeNode) {
    /**
     * Name
     *
     */
    var name: String? = null

    /**
     * Location
     *
     */
    var location: String? = null

    /**
     * List of valid tap modes
     *
     */
    var tapMode: List<TapMode>? = null

    /**
     * Warning current limit
     *
     */
    var currentLimitWarningMa: Int? = null

    /**
     * Shutdown current limit
     *
     */
    var currentLimitShutdownMa: Int? = null

    /**
     * Commissioning mode state
     *
     */
    var commissionMode: Boolean? = null

    /**
     * Commissioning mode timeout
     *
     */
    var commissionTimeoutMs: Int? = null

    /**
     * Fixture count
     *
     */
    var fixtureCount: Int? = null

    /**
     * Maximum fixture count
     *
     */
    var fixtureMax: Int? = null

    /**
     * Power consumed by the transformer in Watts
     *
     */
    var powerW: Int? = null

    /**
     * Current consumed by the transformer in mA
     *
     */
    var currentMa: Int? = null

    /**
     * Fault
     *
     * @see TransformerFault
     */
    var fault: TransformerFault? = null

    /**
     * Power consumed by the transformer due to a fault
     *
     */
    var faultPowerW: Int? = null

    /**
     * Remaining duration of commissioning mode
     *
     */
    var commissionRemainingMs: Int? = null

    /**
     * The device ID of the newly commissioned device
     *
     */
    var commissionDeviceID: Int? = null

    /**
     * Contains the last error message from the commissioning process
     *
     */
    var commissionErrorMsg: String? = null

    /**
     * Commissioning devices information
     *
     */
    var commissionDeviceInfo: CommissionDeviceInfo? = null

    /**
     * Commissioning state
     *
     */
    var commissionState: CommissionState? = null

    /**
     * The TopicTreeNode associate with this instance
     *
     */
    var node: TopicTreeNode = initialNode
        set(value) {
            // Re-reading a replacement node applies the mixed policy in fromNode, so some fields
            // survive from the old node and others are cleared.
            field = value
            fromNode()
        }

    /**
     * Kept after every property declaration; moving it higher would run fromNode before later
     * fields are initialized.
     */
    init {
        fromNode()
    }

    /**
     * Two update rules apply. Name through fixtureMax, and the two child objects, keep their
     * previous value when the key is missing. Power, current, fault, remaining time, device ID and
     * error message are always reassigned, so a missing key resets them to null. In tap_mode,
     * entries that are not strings or that TapMode.from does not recognize are dropped, so three
     * array items can yield a list of two, or an empty list.
     */
    private fun fromNode() {
        // Update name if available
        node.values["name"]?.asStringOrNull()?.let { name = it }

        // Update location if available
        node.values["location"]?.asStringOrNull()?.let { location = it }

        // Update tap mode if available
        node.values["tap_mode"]?.asJsonArrayOrNull()?.let { array ->
            tapMode = array.mapNotNull { item ->
                item.asStringOrNull()?.let { TapMode.from(it) }
            }
        }

        // Update current warning limit if available
        node.values["cur_limit_warning_ma"]?.asIntOrNull()?.let { currentLimitWarningMa = it }

        // Update shutdown current limit if available
        node.values["cur_limit_shutdown_ma"]?.asIntOrNull()?.let { currentLimitShutdownMa = it }

        // Update commission mode if available
        node.values["commission_mode"]?.asBooleanOrNull()?.let { commissionMode = it }

        // Update commission timeout if available
        node.values["commission_timeout_ms"]?.asIntOrNull()?.let { commissionTimeoutMs = it }

        // Update fixture count if available
        node.values["fixture_count"]?.asIntOrNull()?.let { fixtureCount = it }

        // Update fixture max if available
        node.values["fixture_max"]?.asIntOrNull()?.let { fixtureMax = it }

        // Update power
        powerW = node.values["power_w"]?.asIntOrNull()

        // Update power consumed by the transformer due to a fault
        faultPowerW = node.values["fault_power_w"]?.asIntOrNull()

        // Update current
        currentMa = node.values["current_ma"]?.asIntOrNull()

        // Update fault
        fault = node.values["fault"]?.asStringOrNull()?.let { TransformerFault.from(it) }

        // Update remaining commission time
        commissionRemainingMs = node.values["commission_remaining_ms"]?.asIntOrNull()

        // Update commission device ID
        commissionDeviceID = node.values["commission_device_id"]?.asIntOrNull()

        // Cleared to null when the key is absent, so an old error message does not persist into a
        // node that no longer reports one.
        commissionErrorMsg = node.values["commission_error_msg"]?.asStringOrNull()

        // Unlike the scalar fields below power, an absent child leaves the previous
        // commissionDeviceInfo in place.
        node.children["commission_device_info"]?.toJsonObject()?.let {
            commissionDeviceInfo = CommissionDeviceInfo.fromJson(jsonObject = it)
        }

        // An absent commission_state child likewise keeps the last parsed commissionState.
        node.children["commission_state"]?.toJsonObject()?.let {
            commissionState = CommissionState.fromJson(json = it)
        }
    }
}
