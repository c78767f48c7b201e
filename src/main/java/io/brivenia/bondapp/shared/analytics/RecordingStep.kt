/*
 * Defines the closed set of funnel steps as singleton objects. Each step carries a string name and
 * a flag saying whether it ends the funnel. Because the class is sealed, a when over RecordingStep
 * can cover every step without an else branch.
 */
package io.brivenia.bondapp.shared.analytics

/**
 * Steps of the recording session funnel.
 * Each step represents a distinct state in the user's journey.
 */
sealed class RecordingStep {
    /**
     * A snake_case value that differs for each step; renaming one changes the step value that gets
     * recorded.
     */
    abstract val name: String
    /**
     * Of all the steps here, only Completed sets this to true.
     */
    abstract val isTerminalState: Boolean

    object Instructions : RecordingStep() {
        override val name = "instructions"
        override val isTerminalState = false
    }

    object CheckSmart : RecordingStep() {
        override val name = "check_smart"
        override val isTerminalState = false
    }

    object ChooseBond : RecordingStep() {
        override val name = "choose_bond"
        override val isTerminalState = false
    }

    object RemoteList : RecordingStep() {
        override val name = "remote_list"
        override val isTerminalState = false
    }

    object SetupInfo : RecordingStep() {
        override val name = "setup_info"
        override val isTerminalState = false
    }

    object Scanning : RecordingStep() {
        override val name = "scanning"
        override val isTerminalState = false
    }

    object FetchingRemotes : RecordingStep() {
        override val name = "fetching_remotes"
        override val isTerminalState = false
    }

    object ChooseCommand : RecordingStep() {
        override val name = "choose_command"
        override val isTerminalState = false
    }

    object SignalRecorded : RecordingStep() {
        override val name = "signal_recorded"
        override val isTerminalState = false
    }

    object TestingRemote : RecordingStep() {
        override val name = "testing_remote"
        override val isTerminalState = false
    }

    object ManualTest : RecordingStep() {
        override val name = "manual_test"
        override val isTerminalState = false
    }

    /**
     * startSettingsRecording moves a new session to this step as soon as it creates it.
     */
    object EditCommands : RecordingStep() {
        override val name = "edit_commands"
        override val isTerminalState = false
    }

    object Completed : RecordingStep() {
        override val name = "completed"
        override val isTerminalState = true
    }

    /**
     * Not terminal, so a session stays active after recordError and can move to further steps.
     */
    object Errored : RecordingStep() {
        override val name = "errored"
        override val isTerminalState = false
    }
}
