/*
 * Wraps a GroupShadow for one list cell and publishes its loading flag and online status through
 * BehaviorSubjects, so a subscriber gets the latest value at once. Assigning groupShadow either
 * merges a same-id update into the held object or swaps it out, then pushes the current online
 * status and loading flag to subscribers.
 */
package io.brivenia.bondapp.modules.dashboard.groups

import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.OnlineStatus

class GroupCellData(groupShadow: GroupShadow) {

    /**
     * Runs after all property initializers, so isLoadingSubject already exists when the isLoading
     * setter pushes the passed value through it.
     */
    constructor(groupShadow: GroupShadow, isLoading: Boolean) : this(groupShadow) {
        onlineStatusObservable = BehaviorSubject.createDefault(groupShadow.onlineStatus)
        this.isLoading = isLoading
    }

    var isLoading = false
        set(value) {
            field = value
            isLoadingSubject.onNext(value)
        }

    lateinit var onlineStatusObservable: BehaviorSubject<OnlineStatus>

    /**
     * Initializers run in declaration order, so this default is the initial false. Later changes
     * arrive through the isLoading setter.
     */
    val isLoadingSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(isLoading)

    var groupShadow: GroupShadow = groupShadow
        set(value) {
            // Same id merges into the existing instance, keeping its identity; a different id
            // replaces it.
            if (field.id == value.id) {
                field.updateGroupShadow(value)
            } else {
                field = value
            }

            onlineStatusObservable.onNext(field.onlineStatus)

            isLoading = field.isLoading
        }

    /**
     * Two cells are equal when their group ids match, whatever their other data.
     */
    override fun equals(other: Any?): Boolean {
        return groupShadow.id == (other as? GroupCellData)?.groupShadow?.id
    }

    override fun toString(): String {
        return "GroupCellData(groupShadow=$groupShadow)"
    }

}
