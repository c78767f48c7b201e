/*
 * Gson-mapped device technology record. @SerializedName binds each field to its snake_case JSON
 * key, and @Expose keeps the fields in use when Gson is set to skip unexposed fields.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeviceTechnology(
    @Expose @SerializedName("id") var id: String,
    @Expose @SerializedName("name") var name: String,
    @Expose @SerializedName("description") var description: String?,
    @Expose @SerializedName("template_id") var templateId: String,
    @Expose @SerializedName("properties") val properties: Map<String, Any>?,
    @Expose @SerializedName("device_type") var deviceType: String,
    @Expose @SerializedName("device_subtype") var deviceSubtype: String?,
    @Expose @SerializedName("icon_url") var iconUrl: String?,
    @Expose @SerializedName("device_branding_profile") var deviceBrandingProfile: String? = null
)
