/*
 * Holds nullable strings for an original lifestyle image and five sized variants. Each field is
 * read from the JSON key that gives its dimensions, such as 375x304 into mdpi.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BrandedLifestyleImage(

    @SerializedName("original")
    @Expose
    var original: String?,

    @SerializedName("375x304")
    @Expose
    var mdpi: String?,

    @SerializedName("562x456")
    @Expose
    var hdpi: String?,

    @SerializedName("750x608")
    @Expose
    var xhdpi: String?,

    @SerializedName("1125x912")
    @Expose
    var xxhdpi: String?,

    @SerializedName("1500x1216")
    @Expose
    var xxxhdpi: String?,

)
