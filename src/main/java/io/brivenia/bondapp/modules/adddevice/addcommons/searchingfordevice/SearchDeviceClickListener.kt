/*
 * Callbacks for retry taps and taps on a listed search row.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice

interface SearchDeviceClickListener {
    fun onScanRetryClicked()
    fun onDeviceClicked(device: SearchDeviceItem)
}
