/*
 * Wraps a remote control cell with a selection flag that can be read or set directly and also
 * observed as a stream.
 */
package io.brivenia.bondapp.widget.controls.list.pokos

import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.reactivex.subjects.BehaviorSubject

class SelectableControl(isSelected:Boolean, val control: RemoteControlCell){

    private var lastSelected:Boolean = isSelected
    val isSelectedBehavior:BehaviorSubject<Boolean> = BehaviorSubject.createDefault(isSelected)

    /**
     * Reads the subject's current value and falls back to lastSelected if it has none; setting
     * stores and emits, so subscribers restyle.
     */
    var isSelected:Boolean
        get() = isSelectedBehavior.value ?: lastSelected
        set(value) {
            lastSelected = value
            isSelectedBehavior.onNext(value)
        }
}
