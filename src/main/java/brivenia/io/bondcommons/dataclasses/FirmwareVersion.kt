/*
 * Holds firmware metadata read by Gson from snake_case JSON keys, plus a local downloaded file and
 * the source it came from.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.File
import brivenia.io.bondcommons.enums.FirmwareSource

public data class FirmwareVersion(
    @SerializedName("mcu_version") @Expose var mcuVersion: String?,
    @SerializedName("uname") @Expose var uname: String?,
    @SerializedName("host") @Expose var host: String?,
    @SerializedName("path") @Expose var path: String?,
    @SerializedName("cc_ver") @Expose var ccVer: String?,
    @SerializedName("port") @Expose var port: String?,
    @SerializedName("http_port") @Expose var httpPort: String?,
    @SerializedName("md5") @Expose var md5: String?,
    @SerializedName("info") @Expose var info: String?,
    @SerializedName("target") @Expose var target: String?,
    @SerializedName("json_update_time") @Expose var jsonUpdateTime: Number?,
    @SerializedName("notes") @Expose var notes: String?,
    @SerializedName("version") @Expose var version: String?,
    @SerializedName("sig") @Expose var signature: String?,
    @SerializedName("branch") @Expose var branch: String?,
    @SerializedName("bsp_ver") @Expose var bspVersion: String?,
    @SerializedName("size") @Expose var size: Int?,
    public var downloadedFile: File?,
    public var fwSource: FirmwareSource = FirmwareSource.CLOUD
    
)
