/*
 * Gson model of a megapack manifest: its MD5 string and a map from target keys to FirmwareVersion
 * entries.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MegapackManifest(
    @SerializedName("megapack_md5") @Expose var md5: String?,
    @SerializedName("targets") @Expose var targets: HashMap<String, FirmwareVersion>?
)
