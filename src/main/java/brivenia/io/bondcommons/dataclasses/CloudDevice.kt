/*
 * A Gson-mapped device record with each field bound to its snake_case JSON key; Expose matters
 * only if Gson is set to exclude unannotated fields.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson ignores Kotlin nullability, so a missing key can leave these non-null fields null; values
 * inside properties and state arrive as Gson's generic types, with numbers as Double.
 */
data class CloudDevice(
    @SerializedName("actions")
    @Expose
    val actions: List<String>,

    @SerializedName("bond")
    @Expose
    val bondID: String,

    @SerializedName("device_id")
    @Expose
    val deviceID: String,

    @SerializedName("location")
    @Expose
    val location: String,

    @SerializedName("name")
    @Expose
    val name: String,

    @SerializedName("properties")
    @Expose
    val properties: HashMap<String, Any>,

    @SerializedName("remote_id")
    @Expose
    val remoteId: String,

    @SerializedName("remote_panel")
    @Expose
    val remotePanel: List<RemotePanel>,

    @SerializedName("state")
    @Expose
    val state: HashMap<String, Any>,

    @SerializedName("type")
    @Expose
    val type: String,
) : Serializable
