package io.brivenia.bondapp.modules.dashboard.mydevices

import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.shared.enums.UpgradableStatus

/**
 * The function is used on mapping phase of the bonds check versions. It takes the result of checking a bond and applies it to the bond cell data which was used to perform the check
 */
internal class MyDevicesCheckBondsVersionsFunction(private val dashBond: BondCellData) : (UpgradableStatus) -> BondCellData {
    /**
     * Mutates and returns the same dashBond instance, so every call overwrites its
     * upgradableStatus.
     */
    override fun invoke(status: UpgradableStatus) = dashBond.apply { upgradableStatus = status }
}
