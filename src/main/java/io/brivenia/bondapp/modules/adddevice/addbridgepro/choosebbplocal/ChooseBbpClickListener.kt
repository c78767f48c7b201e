/*
 * Callback for reporting a clicked device, identified by a String.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal

interface ChooseBbpClickListener {
    fun onDeviceClicked(device: String)
}
