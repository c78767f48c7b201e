/*
 * Tap callback that the adapter hands to every row.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist

interface RemoteClickListener {
    fun onRemoteClicked(remote: OneClickRemoteCell)
}
