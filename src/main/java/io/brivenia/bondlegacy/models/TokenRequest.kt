/*
 * Body posted to the set_token endpoint, serialized by Gson under the email and token keys.
 */
package io.brivenia.bondlegacy.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TokenRequest(
        @Expose
        @SerializedName("email")
        val email: String,
        @Expose
        @SerializedName("token")
        val token: String)
