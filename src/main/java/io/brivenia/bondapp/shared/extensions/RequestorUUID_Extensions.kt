/*
 * Maps each RequestorUUID to the string resource that names where a request came from, such as an
 * app, a server, a voice assistant, a widget or the scheduler.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.R
import brivenia.io.bondcommons.enums.RequestorUUID

val RequestorUUID.descriptionResource: Int?
    get() {
        // Any value not listed here gives null, so callers must handle a missing description.
        return when (this) {
            RequestorUUID.TEST -> R.string.test
            RequestorUUID.ANDROID -> R.string.android_app
            RequestorUUID.IOS -> R.string.ios_app
            RequestorUUID.BACKEND -> R.string.bond_server
            RequestorUUID.FACTORY -> R.string.factory
            RequestorUUID.BOND -> R.string.bond
            RequestorUUID.HTTP -> R.string.http
            RequestorUUID.V1 -> R.string.bond_v1_server
            RequestorUUID.BPUP -> R.string.bpup
            RequestorUUID.SCHEDULER -> R.string.schedules
            RequestorUUID.ALEXA -> R.string.alexa
            RequestorUUID.GOOGLE_HOME -> R.string.google_assistant
            RequestorUUID.SMART_THINGS -> R.string.smartthings
            RequestorUUID.ANDROID_WIDGET -> R.string.android_widget
            RequestorUUID.IOS_WIDGET -> R.string.ios_widget
            RequestorUUID.IOS_SIRI -> R.string.ios_siri_shortcut
            else -> null
        }
    }
