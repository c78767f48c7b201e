/*
 * Wraps one business card so it can be written to JSON and read back with the shared Gson setup,
 * with the card stored under "business_card".
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import brivenia.io.bondcommons.helpers.GsonHelper

data class BusinessAccount(
    @Expose @SerializedName("business_card")
    val businessCard: BusinessCard
): Serializable {
    fun toJson(): String = GsonHelper.gson().toJson(this)

    companion object {
        fun fromJson(json: String): BusinessAccount {
            return GsonHelper.gson().fromJson(json, BusinessAccount::class.java)
        }
    }
}
