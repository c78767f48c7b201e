/*
 * Carries a user account parsed from JSON, with @SerializedName mapping the snake_case keys; any
 * key missing from the JSON leaves its field null.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UserAccount(
    @Expose val id: String?,
    @Expose @SerializedName("account_code")
    val accountCode: String?,
    @Expose val email: String?,
    @Expose val name: String?,
    @Expose @SerializedName("business_account")
    val businessAccount: BusinessAccount?
)
