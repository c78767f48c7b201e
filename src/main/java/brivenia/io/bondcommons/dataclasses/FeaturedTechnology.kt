/*
 * Holds a featured technology entry that Gson maps to and from JSON. Every field is exposed and
 * bound to its JSON key, for example templateId to template_id.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FeaturedTechnology(
    @Expose @SerializedName("id")
    var id: String?,
    @Expose @SerializedName("name")
    var name: String?,
    @Expose @SerializedName("description")
    var description: String?,
    @Expose @SerializedName("template_id")
    var templateId: String?,
    @Expose @SerializedName("device_type")
    var deviceType: String?,
    @Expose @SerializedName("device_subtype")
    var deviceSubtype: String?
)
