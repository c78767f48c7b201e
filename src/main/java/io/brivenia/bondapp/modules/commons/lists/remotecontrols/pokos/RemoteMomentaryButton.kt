/*
 * Hold-to-run button row, built only through the two factories because the constructor is private.
 * A command fills commandID, while a panel fills the push and release directives and the argument;
 * both factories set name, feedback and the required icon name. The active or inactive state lives
 * in a BehaviorSubject with a fallback field, and the icon getters request a Lottie composition
 * for that icon in either look.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import com.airbnb.lottie.LottieComposition
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.RemotePanel

class RemoteMomentaryButton private constructor() : RemoteControlCell() {

    override val cellType: RemoteControlCellType = RemoteControlCellType.MOMENTARY_BUTTON
    override var activatedColorResource: Int = R.color.remote_control_active_color

    override var category: String? = null
    var commandID: String? = null
    var directivePush: String? = null
    /**
     * Used as the release directive unless a panel supplies a non-null one.
     */
    var directiveRelease: String = "Stop"
    var argument: Any? = null
    var name: String? = null
    var feedback: String? = null
    /**
     * Both factories set this; reading the icon getters, equals or hashCode while it is unset
     * throws UninitializedPropertyAccessException.
     */
    lateinit var iconName: String
    private var lastButtonState: RemoteControlState = RemoteControlState.INACTIVE
    val buttonStateBehaviorSubject = BehaviorSubject.createDefault(RemoteControlState.INACTIVE)
    /**
     * Same pattern as isLoading: reads the subject and falls back to the last assigned state if
     * the subject holds no value.
     */
    var buttonState: RemoteControlState
        get() = buttonStateBehaviorSubject.value ?: lastButtonState
        set(value) {
            lastButtonState = value
            buttonStateBehaviorSubject.onNext(value)
        }

    /**
     * Each read calls IconHelper again rather than reusing a stored Single.
     */
    val inactiveIconComposition: Single<LottieComposition>
        get() = IconHelper.fetchLottieIconComposition(iconName, false)

    val activeIconComposition: Single<LottieComposition>
        get() = IconHelper.fetchLottieIconComposition(iconName, true)

    /**
     * Because this is empty, the state maps passed to both factories have no effect on the button.
     */
    override fun refreshState(newState: HashMap<String, Any>) {
        // do nothing
    }

    /**
     * A command ID wins. Otherwise the push directive and argument are joined with a slash: push
     * "Open" with argument 2 gives "Open/2", and a null argument gives "Open/null". With neither
     * set, the identifier is null.
     */
    override val indentifier: String?
        get() = commandID ?: directivePush?.let {
            "$directivePush/$argument"
        }

    companion object {

        const val TIMEOUT_IN_SECONDS: Long = 30

        fun fromCommand(deviceCommand: DeviceCommand, state: HashMap<String, Any>?): RemoteMomentaryButton {
            return RemoteMomentaryButton().apply {
                this.commandID = deviceCommand.id
                this.name = deviceCommand.name
                this.feedback = deviceCommand.feedback
                this.category = deviceCommand.categoryName
                this.iconName = deviceCommand.iconSlug
                state?.let { refreshState(it) }
            }
        }

        fun fromRemotePanel(remotePanel: RemotePanel, state: HashMap<String, Any>?): RemoteMomentaryButton {
            return RemoteMomentaryButton().apply {
                this.directivePush = remotePanel.directivePush
                if (remotePanel.directiveRelease != null) this.directiveRelease = remotePanel.directiveRelease!!
                this.argument = remotePanel.argument
                name = remotePanel.name
                feedback = remotePanel.feedback
                iconName = remotePanel.icon
                state?.let { refreshState(it) }
            }
        }
    }

    /**
     * Compares configuration fields only; button state and the loading flag are left out, so a
     * pressed button and an idle one with the same setup are equal. hashCode uses the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteMomentaryButton) return false

        if (cellType != other.cellType) return false
        if (category != other.category) return false
        if (commandID != other.commandID) return false
        if (directivePush != other.directivePush) return false
        if (directiveRelease != other.directiveRelease) return false
        if (argument != other.argument) return false
        if (name != other.name) return false
        if (feedback != other.feedback) return false
        if (iconName != other.iconName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (commandID?.hashCode() ?: 0)
        result = 31 * result + (directivePush?.hashCode() ?: 0)
        result = 31 * result + directiveRelease.hashCode()
        result = 31 * result + (argument?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (feedback?.hashCode() ?: 0)
        result = 31 * result + iconName.hashCode()
        return result
    }

}
