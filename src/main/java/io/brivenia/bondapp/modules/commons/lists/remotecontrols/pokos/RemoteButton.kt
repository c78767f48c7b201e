package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import com.airbnb.lottie.LottieComposition

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.action
import io.brivenia.bondapp.shared.extensions.closeIconSlug
import io.brivenia.bondapp.shared.extensions.openIconSlug
import io.brivenia.bondapp.shared.helpers.DeviceStateHelper
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import java.util.HashMap

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.RemoteControlData
import brivenia.io.bondcommons.dataclasses.RemotePanel
import brivenia.io.bondcommons.enums.CommandButtonType
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.exceptions.LoggerFakeException

/**
 * This class serves as remote control POKO
 * It contains all information needed to create item view for remote control
 * and functionality to fetch button state
 */
class RemoteButton private constructor(override val cellType: RemoteControlCellType) :
    RemoteControlCell() {
    // --------------------------
    // Fields
    // --------------------------
    var name: String? = null
    override var activatedColorResource = R.color.remote_control_active_color
    override var category: String? = null

    var commandID: String? = null
    var directive: String? = null
    var action: String? = null
    var deactivatedAction: String? = null
    var argument: Any? = null
    var feedback: String? = null
    var iconName: String? = null
    var shouldShowTitle = true

    val buttonStateBehaviorSubject: BehaviorSubject<RemoteControlState> =
        BehaviorSubject.createDefault(RemoteControlState.INACTIVE)

    /**
     * Any exception while reading the feedback value becomes INACTIVE, so refreshState never
     * throws on a malformed or incomplete state map. The function is a var and can be replaced per
     * button.
     */
    var feedbackFunction: (newState: HashMap<String, Any>) -> RemoteControlState = { newState ->
        try {
            DeviceStateHelper.getRemoteButtonState(
                newState,
                feedback
            )
        } catch (e:Exception) {
            RemoteControlState.INACTIVE
        }
    }

    var buttonState: RemoteControlState = RemoteControlState.INACTIVE
        get() {
            // The subject always holds a value because it is created with a default, so the
            // backing field is only a fallback.
            return buttonStateBehaviorSubject.value ?: field
        }
        set(newState) {
            // The field and the subject are updated together. Every assignment is emitted,
            // including a repeat of the current state.
            field = newState
            buttonStateBehaviorSubject.onNext(newState)
        }

    val inactiveIconComposition: Single<LottieComposition>
        get() {
            return IconHelper.fetchLottieIconComposition(iconName, false)
        }

    val activeIconComposition: Single<LottieComposition>
        get() {
            return IconHelper.fetchLottieIconComposition(iconName, true)
        }

    // ---------------------------------
    // RemoteControlCellInterface
    // ---------------------------------
    override val indentifier: String?
        get() {
            // The command ID wins. Otherwise the key is built from action and argument: action "X"
            // with argument 100 gives "X/100", and a null argument gives "X/null". Buttons with
            // only a directive, or with neither field, get a null identifier.
            return commandID ?: action?.let { "$it/$argument" }
        }

    // --------------------------
    // Companion objects
    // --------------------------
    companion object {
        /**
         * This method creates button cell for given command, any of state dictionary from DWSdeviceState object
         * and specific remote control cell type
         *
         * @param deviceCommand: DeviceCommand
         * @param state: HashMap<String, Any>
         * @param type: RemoteControlCellType
         *
         * @return RemoteButton
         */
        fun fromCommand(
            deviceCommand: DeviceCommand,
            state: HashMap<String, Any>? = null,
            type: RemoteControlCellType = RemoteControlCellType.BUTTON): RemoteButton {

            val remoteButton = RemoteButton(type)
            remoteButton.commandID = deviceCommand.id
            remoteButton.name = deviceCommand.name
            remoteButton.action = deviceCommand.action
            remoteButton.argument = deviceCommand.argument
            remoteButton.feedback = deviceCommand.feedback
            remoteButton.category = deviceCommand.categoryName
            remoteButton.iconName = deviceCommand.iconSlug
            // Without a state map the button keeps its INACTIVE default.
            if (state != null) {
                remoteButton.refreshState(state)
            }
            return remoteButton
        }

        /**
         * This method creates button cell for given RemotePanel, any of state dictionary from DWSdeviceState object
         * and specific remote control cell type
         *
         * @param remotePanel: RemotePanel
         * @param state: HashMap<String, Any>
         * @param type: RemoteControlCellType
         *
         * @return RemoteButton
         */
        fun fromRemotePanel(
            remotePanel: RemotePanel,
            state: HashMap<String, Any>? = null,
            type: RemoteControlCellType = RemoteControlCellType.BUTTON): RemoteButton {

            val remoteButton = RemoteButton(type)
            remoteButton.directive = remotePanel.directive
            remoteButton.argument = remotePanel.argument
            remoteButton.name = remotePanel.name
            remoteButton.feedback = remotePanel.feedback
            remoteButton.iconName = remotePanel.icon
            if (state != null) {
                remoteButton.refreshState(state)
            }
            return remoteButton
        }

        /**
         * This method creates button cell for given action,
         * any of state dictionary from DWSdeviceState object,
         * specific remote control cell type and optional argument
         *
         * @param action: String
         * @param state: HashMap<String, Any>
         * @param type: RemoteControlCellType
         * @param argument: Any?
         *
         * @return RemoteButton
         */
        fun fromAction(
            action: String,
            state: HashMap<String, Any>? = null,
            type: RemoteControlCellType = RemoteControlCellType.BUTTON,
            argument: Any? = null): RemoteButton {

            val remoteButton = RemoteButton(type)
            remoteButton.action = action
            remoteButton.argument = argument
            if (state != null) {
                remoteButton.refreshState(state)
            }
            return remoteButton
        }

        /**
         * This method creates button cell for given action and deactivated action,
         * any of state dictionary from DWSdeviceState object
         * and specific remote control cell type
         *
         * @param activatedAction: String
         * @param deactivatedAction: String
         * @param state: HashMap<String, Any>
         * @param type: RemoteControlCellType
         *
         * @return RemoteButton
         */
        fun fromActions(
            activatedAction: String,
            deactivatedAction: String,
            state: HashMap<String, Any>? = null,
            type: RemoteControlCellType = RemoteControlCellType.BUTTON): RemoteButton {

            val remoteButton = RemoteButton(type)
            remoteButton.action = activatedAction
            remoteButton.deactivatedAction = deactivatedAction
            if (state != null) {
                remoteButton.refreshState(state)
            }
            return remoteButton
        }

        /**
         * This method creates play button
         *
         * @return RemoteButton
         */
        fun playButton(): RemoteButton {
            val remoteButton = RemoteButton(RemoteControlCellType.BUTTON)
            remoteButton.iconName = "run"
            // This goes through the setter, so subscribers of the subject see ACTIVE at once. The
            // button has no command ID, action or directive, so its identifier is null.
            remoteButton.buttonState = RemoteControlState.ACTIVE
            remoteButton.activatedColorResource = R.color.azure
            return remoteButton
        }

        /**
         * This method creates remote button from given RemoteControlData
         *
         * @param remoteControlData: RemoteControlData
         * @param type: RemoteControlCellType
         *
         * @return RemoteButton
         */
        fun fromRemoteControlData(
            remoteControlData: RemoteControlData,
            type: RemoteControlCellType = RemoteControlCellType.BUTTON): RemoteButton {

            val remoteButton = RemoteButton(type)
            remoteButton.commandID = remoteControlData.commandID
            remoteButton.name = remoteControlData.name
            remoteButton.iconName = remoteControlData.iconName
            remoteButton.action = remoteControlData.action
            remoteButton.argument = remoteControlData.argument
            remoteButton.category = remoteControlData.sectionName
            remoteButton.feedback = remoteControlData.feedback
            // Unlike the other factories, no state map is applied here. The button stays INACTIVE
            // until refreshState is called.
            return remoteButton
        }

        /**
         * This method creates remote button for opening shade
         *
         * @param subtype: DeviceSubtype
         *
         * @return RemoteButton
         */
        fun buildOpenShadeButton(subtype: DeviceSubtype = DeviceSubtype.ROLLER_SHADE): RemoteButton {
            val action = subtype.action
            // Open and close buttons share the action for the subtype and differ only by argument
            // (0 here, 100 for close) and icon. The different arguments also keep their
            // identifiers distinct.
            val remoteControlButton = RemoteButton.fromAction(action.value, argument = 0)
            remoteControlButton.iconName = subtype.openIconSlug
            return remoteControlButton
        }

        /**
         * This method creates remote button for closing shade
         *
         * @param subtype: DeviceSubtype
         *
         * @return RemoteButton
         */
        fun buildCloseShadeButton(subtype: DeviceSubtype = DeviceSubtype.ROLLER_SHADE): RemoteButton {
            val action = subtype.action
            val remoteControlButton = RemoteButton.fromAction(action.value, argument = 100)
            remoteControlButton.iconName = subtype.closeIconSlug
            return remoteControlButton
        }
    }

    /**
     * This method refreshes button state based on getting value from given state dictionary
     *
     * @param newState: HashMap<String, Any>
     */
    override fun refreshState(newState: HashMap<String, Any>) {
        this.buttonState = this.feedbackFunction.invoke(newState)
    }

    /**
     * This method returns RemoteControlData based on current data
     */
    fun toRemoteControlData(): RemoteControlData {
        val remoteControlData = RemoteControlData()
        val buttonType = when (this.cellType) {
            RemoteControlCellType.MOMENTARY_BUTTON -> CommandButtonType.MOMENTARY
            RemoteControlCellType.SECTION -> {
                val errorMessage = "Trying to create RemoteControlData from section"
                // "file:line" of the reporting place
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage),
                    "${element.fileName}:${element.lineNumber}")
                // A section is logged as an error but still converted as a TAP button, so the
                // caller gets data instead of an exception.
                CommandButtonType.TAP
            }
            else -> CommandButtonType.TAP
        }
        remoteControlData.buttonType = buttonType
        remoteControlData.commandID = commandID
        remoteControlData.name = name
        remoteControlData.iconName = iconName
        // When both are set, action takes precedence and directive is dropped. A button built from
        // a panel exports its directive as the action.
        remoteControlData.action = action ?: directive
        remoteControlData.argument = argument
        remoteControlData.sectionName = category
        remoteControlData.feedback = feedback
        return remoteControlData
    }

    // --------------------------------------------
    // Equals method override
    // --------------------------------------------
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Classes must match exactly, so a subclass instance is never equal to a plain
        // RemoteButton.
        if (javaClass != other?.javaClass) return false

        other as RemoteButton

        // Equality ignores buttonState, shouldShowTitle and activatedColorResource, so a state
        // refresh never changes whether two buttons are equal.
        if (cellType != other.cellType) return false
        if (category != other.category) return false
        if (commandID != other.commandID) return false
        if (directive != other.directive) return false
        if (action != other.action) return false
        if (deactivatedAction != other.deactivatedAction) return false
        if (argument != other.argument) return false
        if (name != other.name) return false
        if (feedback != other.feedback) return false
        if (iconName != other.iconName) return false

        return true
    }

    /**
     * Argument is left out of the hash although equals compares it. This stays consistent, since
     * equal buttons still hash alike, but buttons that differ only by argument share a hash.
     */
    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (commandID?.hashCode() ?: 0)
        result = 31 * result + (directive?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + (deactivatedAction?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (feedback?.hashCode() ?: 0)
        result = 31 * result + (iconName?.hashCode() ?: 0)
        return result
    }
}
