/*
 * Callbacks for a tapped network row and for the Other row.
 */
package io.brivenia.bondapp.shared.cells.wifilist

import brivenia.io.bondcommons.dataclasses.WifiScanResult

interface WifiListClickListener {
    fun onWifiSelected(wifi: WifiScanResult)
    fun onOtherWifiSelected()
}
