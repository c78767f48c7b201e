/*
 * Models each stage of a firmware upgrade as one value of a closed set, pairing a fixed analytics
 * name with a flag telling whether the flow has ended. Most stages are singletons; Updating and
 * Failed are data classes because they carry per-event detail.
 */
package io.brivenia.bondapp.shared.analytics

/**
 * Being sealed, a when over a step can cover every subtype without an else branch.
 */
sealed class FirmwareUpgradeStep {
    abstract val name: String
    /**
     * True only for Skipped, Failed, Completed and Canceled.
     */
    abstract val isTerminalState: Boolean
    object Skipped : FirmwareUpgradeStep() {
        override val name = "skipped"
        override val isTerminalState = true
    }

    object CheckingVersion : FirmwareUpgradeStep() {
        override val name = "checking_version"
        override val isTerminalState = false
    }

    object FetchingFirmware : FirmwareUpgradeStep() {
        override val name = "fetching_firmware"
        override val isTerminalState = false
    }

    object Disconnected : FirmwareUpgradeStep() {
        override val name = "disconnected"
        override val isTerminalState = false
    }

    object UpgradeStarted : FirmwareUpgradeStep() {
        override val name = "upgrade_started"
        override val isTerminalState = false
    }

    /**
     * The name stays "updating" whatever the progress, so progress travels as a separate value.
     */
    data class Updating(val progress: Double) : FirmwareUpgradeStep() {
        override val name = "updating"
        /**
         * The setter is private to Updating and no code here assigns it, so it stays false.
         */
        override var isTerminalState = false
            private set
    }

    object Rebooting : FirmwareUpgradeStep() {
        override val name = "rebooting"
        override val isTerminalState = false
    }

    object ScreenStarted : FirmwareUpgradeStep() {
        override val name = "screen_started"
        override val isTerminalState = false
    }

    object VerifyingVersion : FirmwareUpgradeStep() {
        override val name = "verifying_version"
        override val isTerminalState = false
    }

    /**
     * Every failure shares the name "failed"; stepName, errorCode and errorMessage tell failures
     * apart.
     */
    data class Failed(val stepName: String, val errorCode: Int, val errorMessage: String) :
        FirmwareUpgradeStep() {
        override val name = "failed"
        override val isTerminalState = true
    }

    object Completed : FirmwareUpgradeStep() {
        override val name = "completed"
        override val isTerminalState = true
    }

    object Canceled : FirmwareUpgradeStep() {
        override val name = "canceled"
        override val isTerminalState = true
    }
}
