/*
 * Describes one account integration and round-trips it through JSON using the shared Gson from
 * GsonHelper, so both directions use one configuration.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import brivenia.io.bondcommons.helpers.GsonHelper

/**
 * An integration of the user's account with another platform, as the cloud lists it.
 */
data class UserIntegration(
    @Expose val id: String?,
    @Expose val name: String?,
    @Expose val description: String?,
    @Expose @SerializedName("image_url")
    val imageUrl: String?,
    @Expose val url: String? = null,
    @Expose @SerializedName("integration_state")
    val integrationState: IntegrationState?,
    @Expose @SerializedName("bond_id")
    val bondID: String = ""
): Serializable {
    /**
     * Serialises the whole object, including the nested IntegrationState, which fromJsonString can
     * read back.
     */
    fun toJsonString(): String = GsonHelper.gson().toJson(this)

    companion object {
        // A null string returns null without calling Gson; any other input, including malformed
        // JSON, is handed to Gson as is.
        fun fromJsonString(json: String?): UserIntegration? =
            json?.let { GsonHelper.gson().fromJson(it, UserIntegration::class.java) }
    }
}
