/*
 * Holds only branding images, mapped by Gson to the JSON key "images".
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeviceBrandingProfile(
    @Expose
    @SerializedName(value = "images")
    var images: AssetProfileImages?
)
