/*
 * Describes a device action and how its integer argument is chosen: a minimum, a maximum, a step,
 * a unit, a prefix and a picker type, all mapped by Gson.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class ScheduleAction {

    @Expose
    @SerializedName("action")
    var action: DeviceActionType? = null

    /**
     * All three bounds are nullable, and nothing here checks any of them against the others.
     */
    @Expose
    @SerializedName("argument_min")
    var argumentMin: Int? = null

    @Expose
    @SerializedName("argument_max")
    var argumentMax: Int? = null

    @Expose
    @SerializedName("argument_step")
    var argumentStep: Int? = null

    @Expose
    @SerializedName("argument_unit")
    var argumentUnit: String? = null

    @Expose
    @SerializedName("argument_prefix")
    var argumentPrefix: String? = null

    @Expose
    @SerializedName("picker_type")
    var pickerType: String? = null
}
