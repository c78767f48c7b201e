/*
 * Base type for rows in the remote-control list, with factories that turn a device command, a
 * remote panel or remote control data into a concrete row. Each row mirrors a loading flag into a
 * BehaviorSubject so views can observe it. Subclasses supply their type, identifier, category,
 * highlight color and a way to absorb new device state.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import android.content.Context
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.enums.RemotePanelControlType
import io.brivenia.bondapp.shared.extensions.getCategory
import io.brivenia.bondapp.shared.extensions.remotePanelControlType
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.dataclasses.RemoteControlData
import brivenia.io.bondcommons.dataclasses.RemotePanel
import brivenia.io.bondcommons.enums.CommandButtonType
import brivenia.io.bondcommons.enums.DeviceSubtype

abstract class RemoteControlCell {

    open val isLoadingBehaviorSubject = BehaviorSubject.createDefault(false)
    private var lastLoading: Boolean = false
    /**
     * Reads the subject's current value and falls back to the last value set if the subject holds
     * none. Setting records the value first, then emits it to observers.
     */
    open var isLoading: Boolean
        get() = isLoadingBehaviorSubject.value ?: lastLoading
        set(value) {
            lastLoading = value
            isLoadingBehaviorSubject.onNext(value)
        }

    abstract val cellType: RemoteControlCellType
    abstract val indentifier: String?
    abstract var category: String?
    abstract var activatedColorResource: Int
    abstract fun refreshState(newState: HashMap<String, Any>)

    companion object {

        // Only TAP and MOMENTARY commands produce a row; any other button type returns null. The
        // optional context and subtypes matter only for the Shades category check below.
        fun fromCommand(deviceCommand: DeviceCommand, state: HashMap<String, Any>?, subtypes: List<DeviceSubtype>? = null, appContext: Context? = null): RemoteControlCell? {
            val remoteControlCell: RemoteControlCell? = when (deviceCommand.buttonType) {
                CommandButtonType.TAP -> RemoteButton.fromCommand(deviceCommand, state)
                CommandButtonType.MOMENTARY -> RemoteMomentaryButton.fromCommand(deviceCommand, state)
                else -> null
            }

            // override category name
            if (remoteControlCell?.category == "Shades" && (appContext != null) && (subtypes != null)) {
                // Reached only when the row's category is exactly Shades and both optional
                // arguments were given. A null result from getCategory leaves Shades in place.
                val overrideCategory = deviceCommand.getCategory(appContext, subtypes)
                if (overrideCategory != null) {
                    remoteControlCell?.category = overrideCategory
                }
            }


            return remoteControlCell
        }

        fun fromRemotePanel(remotePanel: RemotePanel, state: HashMap<String, Any>?): RemoteControlCell {
            // The when is exhaustive over RemotePanelControlType, so every panel yields a non-null
            // row.
            return when (remotePanel.remotePanelControlType) {
                RemotePanelControlType.BUTTON -> RemoteButton.fromRemotePanel(remotePanel, state)
                RemotePanelControlType.MOMENTARY_BUTTON -> RemoteMomentaryButton.fromRemotePanel(remotePanel, state)
            }
        }

        // Only TAP data yields a row; every other button type gives null.
        fun fromRemoteControlData(remoteControlData: RemoteControlData): RemoteControlCell? {
            return when (remoteControlData.buttonType) {
                CommandButtonType.TAP -> RemoteButton.fromRemoteControlData(remoteControlData)
                else -> null
            }
        }
    }
}
