/*
 * Models a response message whose single-letter JSON keys map onto named fields through
 * @SerializedName, built from text by the companion's parsers. unsafeFromJson decodes with the
 * shared Gson from GsonHelper and keeps the raw text in jsonString, while fromJson wraps it,
 * logging any exception and returning null instead.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.ResponseTransport
import brivenia.io.bondcommons.helpers.GsonHelper

class BondResponse {
    @Expose
    @SerializedName("b")
    var body: JsonObject? = null

    @Expose
    @SerializedName("B")
    var bondID: String? = null

    var errorCount: Int = 0

    @Expose
    @SerializedName("f")
    var flags: Int? = null

    @Expose
    @SerializedName("i")
    var id: String? = null

    var jsonString: String? = null

    @Expose
    @SerializedName("m")
    var method: Int? = null

    var responseDelay: Long? = null

    @Expose
    @SerializedName("s")
    var status: Int? = null

    @Expose
    @SerializedName("t")
    var topic: String? = null

    var transport: ResponseTransport? = null

    @Expose
    @SerializedName("v")
    var version: String? = null

    /**
     * True only for a non-null status from 200 to 299; for example 204 passes, while 300 and null
     * fail.
     */
    val isSuccess: Boolean
        get() {
            val status = this.status
            return status != null && status in 200 until 300
        }

    override fun toString(): String = GsonHelper.gson().toJson(this)

    companion object {
        fun fromJson(jsonString: String) =
            try {
                unsafeFromJson(jsonString)
            } catch (e: Exception) {
                BondLogger.logError(e)
                null
            }

        // The !! turns a null result from Gson into an exception, which fromJson then catches and
        // logs.
        fun unsafeFromJson(jsonString: String): BondResponse {
            val response = GsonHelper.gson().fromJson(
                jsonString,
                BondResponse::class.java
            )!!
            response.jsonString = jsonString
            return response
        }
    }
}
