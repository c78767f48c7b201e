/*
 * Gson maps the display_name, images and url JSON keys onto these nullable fields.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BrandAssetsProfile(

    @SerializedName("display_name")
    @Expose
    var displayName: String?,

    @SerializedName("images")
    @Expose
    var images: AssetProfileImages?,

    @SerializedName("url")
    @Expose
    var url: String?

)
