/*
 * Gson model mapping each string key of the JSON "devices" object to a UsageBasicDevice; null when
 * that key is absent.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.HashMap

class UsageEntities {

    @SerializedName("devices")
    @Expose
    var devices: HashMap<String, UsageBasicDevice>? = null
}
