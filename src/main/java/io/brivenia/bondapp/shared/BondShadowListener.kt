/*
 * Declares one callback that implementers receive with each updated BondShadow.
 */
package io.brivenia.bondapp.shared

import brivenia.io.bondcommons.dataclasses.BondShadow

interface BondShadowListener {
    fun onBondShadowUpdated(bondShadow: BondShadow)
}
