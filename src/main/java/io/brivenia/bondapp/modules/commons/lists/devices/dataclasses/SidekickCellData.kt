/*
 * SidekickCellData wraps a SidekickShadow for a list cell and exposes its online status, loading
 * flag and sidekick through BehaviorSubjects, so each subscriber gets the latest value and then
 * every later one. Each setter writes to its subject, so assigning a property is how an update
 * reaches observers.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.dataclasses

import io.reactivex.subjects.BehaviorSubject

import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.OnlineStatus

class SidekickCellData(
    sidekick: SidekickShadow,
    isLoading: Boolean = false,
    onlineStatus: OnlineStatus = OnlineStatus.UNDEFINED
) {
    val name = sidekick.name
    val location = sidekick.location ?: ""

    /**
     * The subject starts empty, so the constructor's status can be read through the getter but is
     * not emitted until the setter runs.
     */
    private var lastOnlineStatus: OnlineStatus? = onlineStatus
    val onlineStatusSubject = BehaviorSubject.create<OnlineStatus>()
    var onlineStatus: OnlineStatus?
        get() = onlineStatusSubject.value ?: lastOnlineStatus
        set(value) {
            lastOnlineStatus = value
            value?.let {
                onlineStatusSubject.onNext(it)
            }
        }

    /**
     * Unlike the online status, the initial loading flag is emitted at once to subscribers.
     */
    val isLoadingObservable = BehaviorSubject.createDefault(isLoading)
    var isLoading: Boolean?
        get() = isLoadingObservable.value
        set(value) {
            // A null assignment is ignored, so the last emitted flag stays readable.
            value?.let { isLoadingObservable.onNext(it) }
        }

    /**
     * Property initializers run in declaration order, so this first assignment bypasses the setter
     * and sidekickSubject instead takes its initial value from the constructor argument.
     */
    var sidekick = sidekick
        set(value) {
            field = value
            sidekickSubject.onNext(value)
        }

    val id: String
        get() = sidekick.id

    val sidekickSubject = BehaviorSubject.createDefault(sidekick)

    /**
     * Only the sidekick is copied, which emits it on sidekickSubject. The name and location were
     * captured at construction, and the loading flag and status stay as they were.
     */
    fun refresh(newCellData: SidekickCellData) {
        this.sidekick = newCellData.sidekick
    }

    /**
     * Status and loading are ignored, so two cells for the same sidekick compare equal even while
     * in different states.
     */
    override fun equals(other: Any?): Boolean {
        return (other is SidekickCellData) &&
                id == other.id &&
                name == other.name &&
                location == other.location
    }

    override fun toString(): String {
        return "$id:$name:$location"
    }
}
