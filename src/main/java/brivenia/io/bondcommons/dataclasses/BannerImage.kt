/*
 * Holds a banner image's original URL and five sized URLs. Gson maps each size key, such as
 * "720x304", onto the density-named field.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BannerImage(
    @Expose
    @SerializedName("original")
    var original: String?,

    @Expose
    @SerializedName("360x152")
    var mdpi: String?,

    @Expose
    @SerializedName("540x228")
    var hdpi: String?,

    @Expose
    @SerializedName("720x304")
    var xhdpi: String?,

    @Expose
    @SerializedName("1080x456")
    var xxhdpi: String?,

    @Expose
    @SerializedName("1440x608")
    var xxxhdpi: String?
)
