package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * **UsageHistoryItem** contains data related to one usage history item. Attributes which have a value of `null`
 * have been omitted from the API response.
 * @property actionID The action ID for the item
 * @property argument Argument could be an ID, or Brightness ('72%')
 * @property bondID Bridge ID
 * @property client Client name which initiated the change
 * @property device Device name/ID if applicable
 * @property deviceID Device ID if applicable
 * @property group Group, if applicable
 * @property identifier Item identifier
 * @property scene Scene, if applicable
 * @property timestamp The Unix timestamp representing when the item was executed.
 */
data class UsageHistoryItem(
    @Expose
    @SerializedName(value = "action_id")
    var actionID: String? = null,
    @Expose
    @SerializedName(value = "argument")
    var argument: Any? = null,
    @Expose
    @SerializedName(value = "bond_id")
    var bondID: String? = null,
    @Expose
    @SerializedName(value = "client")
    var client: String? = null,
    @Expose
    @SerializedName(value = "device")
    var device: UsageBasicDevice? = null,
    @Expose
    @SerializedName(value = "device_id")
    var deviceID: String? = null,
    @Expose
    @SerializedName(value = "group")
    var group: UsageBasicDevice? = null,
    @Expose
    @SerializedName(value = "i")
    var identifier: String? = null,
    @Expose
    @SerializedName(value = "scene")
    var scene: UsageBasicDevice? = null,
    @Expose
    @SerializedName(value = "timestamp")
    var timestamp: Long? = null,
)
