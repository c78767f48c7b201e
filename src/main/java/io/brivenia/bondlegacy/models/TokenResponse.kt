/*
 * Reply to the set_token call; BondLegacySDK passes it through without reading status or
 * signature.
 */
package io.brivenia.bondlegacy.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TokenResponse(
        @Expose
        @SerializedName("status")
        val status: String,
        @Expose
        @SerializedName("signature")
        val signature: String)
