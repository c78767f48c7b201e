/*
 * Holds one keyed value in a BehaviorSubject so subscribers get the latest value. updateState
 * takes the entry for key from a state map, or else fallbackValue. When both are null it leaves
 * the value unchanged and emits nothing.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.shared.extensions.cast
import io.reactivex.subjects.BehaviorSubject

class StateSubject<T: Any>(
    val key: String,
    initialValue: T
) {
    val subject: BehaviorSubject<T> = BehaviorSubject.createDefault(initialValue)
    private var lastValue: T = initialValue

    var value: T
    get() = subject.value ?: lastValue
    set(value) {
        lastValue = value
        subject.onNext(value)
    }

    fun updateState(newState: HashMap<String, Any>, fallbackValue: T? = null) {
        val newValue = newState[key].cast<T>() ?: fallbackValue
        if (newValue != null) {
            value = newValue
        }
    }

}
