/*
 * Reads the panel's control text as a RemotePanelControlType, treating an unrecognised or missing
 * value as BUTTON.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.shared.enums.RemotePanelControlType
import brivenia.io.bondcommons.dataclasses.RemotePanel

val RemotePanel.remotePanelControlType: RemotePanelControlType
    get() {
        return RemotePanelControlType.fromString(control) ?: RemotePanelControlType.BUTTON
    }
