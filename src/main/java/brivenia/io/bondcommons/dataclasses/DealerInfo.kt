package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Dealer information containing contact and company details.
 *
 * @property email Business email (required)
 * @property phone Phone number (optional)
 * @property website Company website (optional)
 * @property companyName Company name (optional)
 * @property companyAddress Company address (optional)
 */
data class DealerInfo(
    val email: String,
    val phone: String?,
    val website: String?,
    val companyName: String?,
    val companyAddress: String?
) {
    /**
     * Convert to business_contact_information JSON object.
     * @return JsonObject with all available dealer information
     */
    fun toBusinessContactInformation(): JsonObject {
        val jsonObject = JsonObject()
        // These keys match the ones fromJson reads, so the output can be parsed back.
        jsonObject.addProperty("business_email", email)
        // Null optional fields are left out rather than written as JSON null.
        phone?.let { jsonObject.addProperty("phone", it) }
        website?.let { jsonObject.addProperty("website", it) }
        companyName?.let { jsonObject.addProperty("company_name", it) }
        companyAddress?.let { jsonObject.addProperty("company_address", it) }
        return jsonObject
    }

    companion object {
        /**
         * Parses a JsonObject to create a DealerInfo object.
         *
         * Missing or null optional fields become null.
         *
         * @param json JsonObject containing dealer information
         * @return DealerInfo instance or null if json is null or email is missing
         */
        fun fromJson(json: JsonObject?): DealerInfo? {
            if (json == null) {
                return null
            }

            // Email is required for valid dealer info
            val email = json["business_email"]?.asStringOrNull() ?: return null

            // Optional fields that are absent or fail to read as strings become null. They do not
            // reject the record.
            return DealerInfo(
                email = email,
                phone = json["phone"]?.asStringOrNull(),
                website = json["website"]?.asStringOrNull(),
                companyName = json["company_name"]?.asStringOrNull(),
                companyAddress = json["company_address"]?.asStringOrNull()
            )
        }
    }
}
