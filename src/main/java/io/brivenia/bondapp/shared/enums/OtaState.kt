/*
 * Models the steps of a firmware update as a closed set of states, some carrying version data or a
 * FirmwareUpdateError.
 */
package io.brivenia.bondapp.shared.enums

/**
 * name is a fixed label per subtype and ignores the carried data, so two UpgradeAvailable states
 * with different versions share the same name.
 */
sealed class OtaState(val name: String) {
    object CheckingVersion : OtaState("CheckingVersion")
    object DisconnectedFromConfigNetwork : OtaState("DisconnectedFromConfigNetwork")
    data class DowngradeAvailable(val currentVersion: String?,
                                  val downgradeVersion: String?) : OtaState("DowngradeAvailable")
    data class Error(val error: FirmwareUpdateError) : OtaState("Error")
    data class NoNeedToUpdate(val currentVersion: String) : OtaState("NoNeedToUpdate")
    object Rebooting : OtaState("Rebooting")
    data class Success(val currentVersion: String) : OtaState("Success")
    /**
     * As a plain class, two Updating instances with the same isLocal are not equal.
     */
    class Updating(val isLocal: Boolean = false) : OtaState("Updating")
    data class UpgradeAvailable(val currentVersion: String?, val latestVersion: String?) : OtaState("UpgradeAvailable")
    object WaitingToReconnect : OtaState("WaitingToReconnect")
}
