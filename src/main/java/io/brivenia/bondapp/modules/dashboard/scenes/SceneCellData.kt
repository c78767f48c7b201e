/*
 * Holds one scene's shadow for a dashboard cell, plus loading and online-status values mirrored
 * into RxJava BehaviorSubjects so subscribers get the latest value at once. Assigning the shadow,
 * directly or via refresh, also emits status and loading.
 */
package io.brivenia.bondapp.modules.dashboard.scenes

import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.enums.OnlineStatus

class SceneCellData(
        sceneShadow: SceneShadow,
        isLoading: Boolean,
        onlineStatus: OnlineStatus = OnlineStatus.UNDEFINED
) {

    var sceneShadow: SceneShadow = sceneShadow
        set(value) {
            // Same scene: update the existing shadow in place instead of replacing it
            if (field.id == value.id) {
                field.updateSceneShadow(sceneShadow = value)
            } else {
                field = value
            }
            // Emits on onlineStatusObservable, a separate subject from onlineStatusSubject, so the
            // onlineStatus property keeps its own value.
            onlineStatusObservable.onNext(field.onlineStatus)
            // Runs through the isLoading setter, so isLoadingSubject emits as well.
            isLoading = field.isLoading
        }

    val onlineStatusSubject = BehaviorSubject.create<OnlineStatus>()
    /**
     * The subject starts empty, so until the first set the getter returns the constructor value,
     * UNDEFINED by default.
     */
    var onlineStatus: OnlineStatus = onlineStatus
        get() =  onlineStatusSubject.value ?: field
        set(value) {
            field = value
            onlineStatusSubject.onNext(value)
        }

    val isLoadingSubject = BehaviorSubject.createDefault<Boolean>(isLoading)
    var isLoading: Boolean = isLoading
        set(value) {
            field = value
            isLoadingSubject.onNext(value)
        }

    val onlineStatusObservable: BehaviorSubject<OnlineStatus> = BehaviorSubject.create()

    fun refresh(newCellData: SceneCellData) {
        this.sceneShadow = newCellData.sceneShadow
    }

    override fun equals(other: Any?): Boolean {
        // Equality is by scene id alone; loading and status are ignored.
        return this.sceneShadow.id == (other as? SceneCellData)?.sceneShadow?.id
    }

    override fun toString(): String {
        return "SceneCellData(sceneShadow=${sceneShadow})"
    }
}
