/*
 * Holds the three version strings the legacy bond reports, mapped by Gson from JSON keys of the
 * same names.
 */
package io.brivenia.bondlegacy.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LegacyVersion(
        @Expose
        @SerializedName("bondVersion")
        val bondVersion: String,
        @Expose
        @SerializedName("firmwareVersion")
        val firmwareVersion: String,
        @Expose
        @SerializedName("mcuVersion")
        val mcuVersion: String)
