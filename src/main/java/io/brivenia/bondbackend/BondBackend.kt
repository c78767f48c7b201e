package io.brivenia.bondbackend

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import brivenia.io.bondcommons.exceptions.BondResponseException
import brivenia.io.bondcommons.extensions.asJsonObjectOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.toJsonObject

import retrofit2.HttpException

/**
 * Accepts either {"token": "abc"} or a bare string, both giving "abc". Null input gives null.
 */
fun JsonElement?.extractLocalToken(): String? {
    return if (this == null) null
    else {
        val obj: JsonObject? = asJsonObjectOrNull()
        if (obj != null) obj.get("token")?.asStringOrNull()
        else this.asStringOrNull()
    }
}

/**
 * HTTP errors become BondResponseException carrying the "detail" text. Other throwables pass
 * through unchanged.
 */
fun Throwable.asAcceptInviteError(): Throwable {
    return if(this is HttpException) {
        val body: String? = try {
            // The error body carries the message under "detail"
            this.response()?.errorBody()
                ?.string()
                ?.toJsonObject()?.get("detail")?.asStringOrNull()
        } catch (error: Throwable) {
            // An unreadable or non-JSON body leaves the message null instead of failing.
            null
        }
        BondResponseException(
            code = code(),
            body = body.orEmpty(),
            errorMessage = body,
        )
    } else {
        this
    }
}
