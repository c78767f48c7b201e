/*
 * Mutable holder of a sidekick's shadow, firmware version, upgrade status and syncing flag; shadow
 * and version may be null.
 */
package io.brivenia.bondapp.modules.sidekick.settings

import io.brivenia.bondapp.shared.enums.UpgradableStatus
import brivenia.io.bondcommons.dataclasses.SidekickShadow

data class SidekickState(
    var sidekickShadow: SidekickShadow?,
    var firmwareVersion: String?,
    var upgradableStatus: UpgradableStatus,
    var syncing: Boolean
)
