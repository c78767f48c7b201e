/*
 * Parsed reboot reply; BondLegacySDK only compares status with "rebooting".
 */
package io.brivenia.bondlegacy.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RebootResponse(
    @Expose
    @SerializedName("status")
    val status: String)
