/*
 * Pairs a candidate remote with its one-click device ID and a read flag that list rows can
 * observe.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.remotelist

import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.dataclasses.OneClickRemote

class OneClickRemoteCell(
    val oneClickDeviceID: String,
    isRead: Boolean,
    var remote: OneClickRemote
) {

    var isRead: Boolean = isRead
        set(value) {
            field = value
            isReadObservable.onNext(value)
        }
    /**
     * Replays the latest flag to each new subscriber, so a rebound row gets the current state
     * immediately.
     */
    var isReadObservable = BehaviorSubject.createDefault(isRead)
}
