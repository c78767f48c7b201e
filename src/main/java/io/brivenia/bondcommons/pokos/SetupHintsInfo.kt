/*
 * Holds one setup hint step parsed from JSON, giving its position, title and instruction text
 * (from the "text" key) plus optional image URLs for two bridge variants.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SetupHintsInfo(
    @SerializedName("order")
    @Expose
    val order: Int,

    @SerializedName("title")
    @Expose
    val title: String,

    @SerializedName("text")
    @Expose
    val instructions: String,

    @SerializedName("bridge_image_url")
    @Expose
    val bridgeImageURL: String? = null,

    @SerializedName("bridge_pro_image_url")
    @Expose
    val bridgeProImageURL: String? = null,
)
