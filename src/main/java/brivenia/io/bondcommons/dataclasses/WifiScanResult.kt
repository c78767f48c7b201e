/*
 * Models one Wi-Fi network from a scan. It is built from a JSON object by decoding the Base64 SSID
 * and mapping the numeric auth code to a security type.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.enums.WifiSecurityType
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.decodeBase64

data class WifiScanResult(
    val ssid: String,
    val bssid: String?,
    val auth: WifiSecurityType,
    val ch: Int,
    val signal: Int,
) {
    companion object {
        /**
         * An unrecognized auth code falls back to NONE. The ssid, ch and signal keys have no
         * default and are read directly.
         */
        fun fromJsonObject(json: JsonObject): WifiScanResult {
            return WifiScanResult(
                ssid = json["ssid"].asString.decodeBase64(),
                bssid = json["bssid"].asStringOrNull(),
                auth = WifiSecurityType.from(json["auth"].asInt) ?: WifiSecurityType.NONE,
                ch = json["ch"].asInt,
                signal = json["signal"].asInt,
            )
        }
    }
}
