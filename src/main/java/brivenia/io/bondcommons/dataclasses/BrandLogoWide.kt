/*
 * Holds nullable strings for an original wide logo and five sized variants. Each field takes the
 * JSON key that names its dimensions, for example 136x48 into mdpi.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BrandLogoWide(

    @SerializedName("original")
    @Expose
    var original: String?,

    @SerializedName("136x48")
    @Expose
    var mdpi: String?,

    @SerializedName("204x72")
    @Expose
    var hdpi: String?,

    @SerializedName("272x96")
    @Expose
    var xhdpi: String?,

    @SerializedName("408x144")
    @Expose
    var xxhdpi: String?,

    @SerializedName("544x192")
    @Expose
    var xxxhdpi: String?

)
