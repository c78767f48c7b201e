/*
 * Maps an asset profile's banner, logo, branded lifestyle image and wide logo to their JSON keys
 * for Gson; any of the four may be null.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AssetProfileImages(
    @Expose
    @SerializedName("banner")
    var banner: BannerImage?,

    @Expose
    @SerializedName("logo")
    var logo: BrandLogo?,

    @Expose
    @SerializedName("lifestyle_branded")
    var brandedLifestyleImage: BrandedLifestyleImage?,

    @Expose
    @SerializedName("logo_wide")
    var logoWideImage: BrandLogoWide?
)
