/*
 * Gson model of a request's ID and requestor class, name and UUID; each field stays null when its
 * JSON key is missing, and @Expose marks all four for Expose-only Gson configurations.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import brivenia.io.bondcommons.enums.RequestorUUID

class UsageRequest {

    @SerializedName("request_id")
    @Expose
    var requestID: String? = null

    @SerializedName("requestor_class")
    @Expose
    var requestorClass: String? = null

    @SerializedName("requestor_name")
    @Expose
    var requestorName: String? = null

    @SerializedName("requestor_uuid")
    @Expose
    var requestorUUID: RequestorUUID? = null
}
