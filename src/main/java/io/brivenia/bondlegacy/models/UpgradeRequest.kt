/*
 * Builds the JSON body that tells the legacy bond which firmware to fetch. It converts a shared
 * FirmwareVersion into snake_case fields.
 */
package io.brivenia.bondlegacy.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import brivenia.io.bondcommons.dataclasses.FirmwareVersion

data class UpgradeRequest (
        @Expose
        @SerializedName("mcu_version")
        val mcuVersion: String,
        @Expose
        @SerializedName("md5")
        val md5: String,
        @Expose
        @SerializedName("notes")
        val notes: String,
        @Expose
        @SerializedName("url")
        val url: String,
        @Expose
        @SerializedName("version")
        val version: String){
        companion object {
                fun fromFirmwareVersion(fwVersion: FirmwareVersion): UpgradeRequest {
                        val url = "http://${fwVersion.host}:${fwVersion.httpPort}"

                        // Null firmware fields are sent as empty strings, because every field here
                        // is non-null.
                        return UpgradeRequest(
                                fwVersion.mcuVersion ?: "",
                                fwVersion.md5 ?: "",
                                fwVersion.notes ?: "",
                                url,
                                fwVersion.version ?: "")
                }
        }
}
