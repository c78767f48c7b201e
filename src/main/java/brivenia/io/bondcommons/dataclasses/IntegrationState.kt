package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The dates are ISO strings ("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ") as the cloud sends them.
 */
data class IntegrationState(
    @Expose val active: Boolean,
    @Expose val created: String?,
    @Expose @SerializedName("last_login")
    val lastLogin: String?
): Serializable
