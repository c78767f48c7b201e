package io.brivenia.bondapp.modules.dashboard.mydevices

import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.shared.enums.UpgradableStatus

import brivenia.io.bondcommons.dataclasses.BondShadow

/**
 * The function is used when syncing a bond. It builds the bond cell data for the shadow with the resolved upgradable status
 */
internal class MyDevicesSyncBondFunction(private val shadow: BondShadow) : (UpgradableStatus) -> BondCellData {
    /**
     * Builds a new cell on each call, keyed by the shadow's bondID, with the last argument always
     * true.
     */
    override fun invoke(status: UpgradableStatus) = BondCellData(shadow.bondID, shadow, status, true)
}
