package brivenia.io.bondcommons.dataclasses

/**
 * **UpgradeResponse** is an internal data structure used to hold firmware upgrade status for a
 * `BondBridge`.
 * @property progress the percentage of the bridge upgrade that has been completed
 * @property errorMessage the error message, if any that occurred during the upgrade
 * @property upgradeInProgress `true` if an upgrade is in progress.
 */
data class UpgradeResponse(var progress: Int, var errorMessage: String?, var upgradeInProgress: Boolean)
