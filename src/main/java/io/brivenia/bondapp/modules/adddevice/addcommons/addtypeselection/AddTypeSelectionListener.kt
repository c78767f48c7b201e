/*
 * Callback that the adapter's rows use to report a tapped card entry.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

interface AddTypeSelectionListener {
    fun onItemSelected(item: AddTypeCardItem)
}
