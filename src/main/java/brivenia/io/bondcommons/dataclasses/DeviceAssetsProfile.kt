package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import brivenia.io.bondcommons.enums.DeviceType

/**
 * Every field is nullable because Gson fills them from JSON and may leave any of them unset.
 */
data class DeviceAssetsProfile(
    @SerializedName("bond_id")
    @Expose
    var bondID: String?,
    @SerializedName("brand")
    @Expose
    var brand: BrandAssetsProfile?,
    @SerializedName("profile")
    @Expose
    var deviceBrandingProfile: DeviceBrandingProfile? = null,
    @SerializedName("device_type")
    @Expose
    var deviceType: String?,
    @SerializedName("images")
    @Expose
    var images: AssetProfileImages?,
    @SerializedName("name")
    @Expose
    var name: String?,
    @SerializedName("bridge_device_type_profiles")
    @Expose
    var bridgeDeviceTypeProfiles: HashMap<String, DeviceAssetsProfile>?,
    @SerializedName("featured_technologies")
    @Expose
    var featuredTechnologies: ArrayList<DeviceTechnology>?
)
{
    /** Returns the profile for the given nested device type, filling in a missing brand
     *  and missing featured technologies from this (bridge) profile
      */
    fun getBridgeDeviceTypeProfile(deviceType: DeviceType?) : DeviceAssetsProfile? {
        if (deviceType == null)
            return null

        // Keys must match the DeviceType value strings. A missing key yields null.
        val bridgeTypeProfile = bridgeDeviceTypeProfiles?.get(deviceType.value)

        // The nested profile in the map is changed in place, so later calls see the filled brand.
        // A brand the nested profile already has is kept.
        bridgeTypeProfile?.let {
            if (bridgeTypeProfile.brand == null)
                    bridgeTypeProfile.brand = brand
        }

        // When no nested profile exists, both safe calls do nothing and null is returned.
        if (bridgeTypeProfile?.featuredTechnologies == null)
            bridgeTypeProfile?.featuredTechnologies = featuredTechnologies

        return bridgeTypeProfile
    }

    /** Takes the images from the branding profile when none are set;
    images already set on this profile keep priority
    */
    fun normalized(): DeviceAssetsProfile = this.apply {
        // This changes this object and returns it rather than a copy.
        deviceBrandingProfile?.let { profile -> images = images ?: profile.images }
    }

    companion object
}
