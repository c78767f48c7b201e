/*
 * Callbacks from list rows for the Other row or a tapped location.
 */
package io.brivenia.bondapp.modules.locationselector

interface LocationSelectorClickListener {
    fun onOtherSelected()
    fun onLocationSelected(location: String)
}
