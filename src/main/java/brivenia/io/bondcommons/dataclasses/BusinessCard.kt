/*
 * Holds a business's contact details, links, types and review data as read from JSON, and derives
 * display-ready phone forms and a review-link check from the stored fields.
 */
package brivenia.io.bondcommons.dataclasses

import android.telephony.PhoneNumberUtils
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BusinessCard(
    @Expose val id: Long,
    @Expose val name: String,
    @Expose val email: String,
    @Expose val phone: String,
    @Expose @SerializedName("business_name")
    val businessName: String,
    @Expose @SerializedName("business_address")
    val businessAddress: String,
    @Expose @SerializedName("google_business_url")
    val googleBusinessUrl: String?,
    @Expose @SerializedName("google_reviews_url")
    val googleReviewsUrl: String?,
    @Expose @SerializedName("business_website_url")
    val businessWebsiteUrl: String,
    @Expose @SerializedName("business_types")
    val businessTypes: List<BusinessType>,
    @Expose @SerializedName("profile_picture")
    val profilePicture: String,
    @Expose @SerializedName("qr_code")
    val qrCode: String,
    @Expose @SerializedName("is_review_request_enabled")
    val isReviewRequestEnabled: Boolean,
    @Expose var reviews: Reviews?,
    var isAddedToList: Boolean = false
): Serializable {

    /**
     * Removes every non-digit, so "(555) 123-4567" becomes "5551234567".
     */
    val onlyNumbersPhone: String get() = phone.replace("[^0-9]".toRegex(), "")

    /**
     * Formats the digits under US rules; when formatNumber returns null, the bare digits are shown
     * instead.
     */
    val formattedPhone: String get() = PhoneNumberUtils.formatNumber(onlyNumbersPhone, "US") ?: onlyNumbersPhone

    /**
     * True only when googleReviewsUrl is non-null and holds non-whitespace text.
     */
    val hasGoogleUrl: Boolean
        get() = !googleReviewsUrl.isNullOrBlank()
}
