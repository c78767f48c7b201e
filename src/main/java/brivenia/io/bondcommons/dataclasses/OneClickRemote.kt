/*
 * Serializable Gson model of a one-click remote. Its title, short description, probability and FCC
 * id are read from the untyped info map on every access.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OneClickRemote(
        @SerializedName("info") @Expose val info: HashMap<String, Any>?,
        @SerializedName("panel") @Expose val panel: List<RemotePanel>?,
        @SerializedName("remote_id") @Expose val remoteId: String,
        @SerializedName("state") @Expose val state: HashMap<String, Any>?
): Serializable {
    val title: String?
        get() = info?.get("title") as? String

    val shortDescription: String?
        get() = info?.get("short_description") as? String

    /**
     * Gson stores untyped JSON numbers as Double, so a missing or non-numeric value yields 0.0.
     */
    val probability: Double
        get() = info?.get("probability") as? Double ?: 0.0

    val fccId: String?
        get() = info?.get("fccid") as? String
}
