/*
 * Holds nullable strings for an original logo and five square sizes. Each field is filled from the
 * JSON key that names its dimensions, for example 48x48 into mdpi.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BrandLogo(

    @SerializedName("original")
    @Expose
    var original: String?,

    @SerializedName("144x144")
    @Expose
    var xxhdpi: String?,

    @SerializedName("192x192")
    @Expose
    var xxxhdpi: String?,

    @SerializedName("48x48")
    @Expose
    var mdpi: String?,

    @SerializedName("72x72")
    @Expose
    var hdpi: String?,

    @SerializedName("96x96")
    @Expose
    var xhdpi: String?,

)
