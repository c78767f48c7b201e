/*
 * Gives a scan result's SSID, using wifiSsid text on API 33 and later, falling back to SSID, then
 * calling removeEnclosing with a double quote.
 */
package brivenia.io.bondwifi

import android.net.wifi.ScanResult
import android.os.Build
import brivenia.io.bondcommons.extensions.removeEnclosing

val ScanResult.ssid: String?
    get() = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wifiSsid?.toString() ?: SSID else SSID)?.removeEnclosing("\"")
