package io.brivenia.bondapp.modules.adddevice.addcommons.choosebond

/**
 * Interface used to notify when a bond has been selected.
 */
interface ChooseBondListener {

    // Method called when a bond is selected.
    fun onBondSelected(bondID: String)

}
