package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model. Any key absent from the JSON leaves its field null.
 */
class DeviceParameters {

    @SerializedName("subtype")
    @Expose
    var subtype: String? = null

    /**
     * Name of the template matching this device
     */
    @SerializedName("template")
    @Expose
    var template: String? = null
    /**
     * Extra properties for this device
     */
    @SerializedName("properties")
    @Expose
    var properties: Map<String, Any>? = null
}
