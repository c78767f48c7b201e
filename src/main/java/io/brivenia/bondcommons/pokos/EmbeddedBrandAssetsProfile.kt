/*
 * Brand profile that Gson fills from JSON keys and that passes between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor share one fixed field order.
 */
package io.brivenia.bondcommons.pokos

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Profile containing brand information.
 */
data class EmbeddedBrandAssetsProfile(
    @SerializedName("banner_name")
    @Expose
    var bannerName: String?,
    @SerializedName("display_name")
    @Expose
    var displayName: String?,
    @SerializedName("id")
    @Expose
    var id: String?,
    @SerializedName("logo_name")
    @Expose
    var logoName: String?,
    @SerializedName("url")
    @Expose
    var url: String?
) : Parcelable {

    /**
     * Reads the five strings in exactly the order writeToParcel writes them; reordering either
     * side shifts every field into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bannerName)
        parcel.writeString(displayName)
        parcel.writeString(id)
        parcel.writeString(logoName)
        parcel.writeString(url)
    }

    /**
     * Zero, since only strings are written and no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Must be named CREATOR for the framework to unparcel it; newArray returns an all-null array
     * for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<EmbeddedBrandAssetsProfile> {
        override fun createFromParcel(parcel: Parcel): EmbeddedBrandAssetsProfile =
            EmbeddedBrandAssetsProfile(parcel)

        override fun newArray(size: Int): Array<EmbeddedBrandAssetsProfile?> = arrayOfNulls(size)
    }
}
