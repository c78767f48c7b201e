/*
 * Upgrade progress as the bond sends it, a string that BondLegacySDK parses to an int.
 */
package io.brivenia.bondlegacy.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class UpgradeStatus(
        @Expose
        @SerializedName("progress")
        val progress: String)
