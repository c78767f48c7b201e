/*
 * Describes one action a device supports, mapped from JSON keys; only the action is needed to
 * construct it, and every other field stays null until assigned.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import brivenia.io.bondcommons.dataclasses.DeviceActionType

class SupportedAction(action: DeviceActionType) {

    @SerializedName("action")
    @Expose
    var action: DeviceActionType = action

    /**
     * Each argument is an untyped key-value map.
     */
    @SerializedName("arguments")
    @Expose
    var arguments: List<Map<String, Any>>? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("hidden")
    @Expose
    var isHidden: Boolean? = null

    @SerializedName("picker_type")
    @Expose
    var pickerType: String? = null

    @SerializedName("preposition")
    @Expose
    var preposition: String? = null
}
