/*
 * Pairs a mutable BondShadow with an UpgradableStatus that may be null.
 */
package io.brivenia.bondapp.modules.bridge.settings

import io.brivenia.bondapp.shared.enums.UpgradableStatus
import brivenia.io.bondcommons.dataclasses.BondShadow

data class BridgeState (
    var bondShadow: BondShadow,
    var upgradableStatus: UpgradableStatus?
)
