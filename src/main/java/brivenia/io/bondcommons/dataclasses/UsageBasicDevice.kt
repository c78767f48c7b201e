package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The device, group or scene a usage history item refers to.
 */
data class UsageBasicDevice(
    @Expose
    @SerializedName(value = "device_id")
    var deviceID: String? = null,
    @Expose
    @SerializedName(value = "name")
    var name: String? = null,
    @Expose
    @SerializedName(value = "type")
    var type: String? = null,
)
