/*
 * Holds one bond's cell state, keeping each changing value in a BehaviorSubject so that
 * subscribers get the current value at once and then every later change. Each property reads its
 * subject's latest value, and its setter pushes the new value into that subject. Null assignments
 * to the nullable properties are dropped, so no subject ever emits null.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.dataclasses

import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.extensions.displayName
import io.reactivex.subjects.BehaviorSubject

import brivenia.io.bondcommons.dataclasses.BondShadow

class BondCellData(
    val bondID: String,
    bondShadow: BondShadow,
    upgradableStatus: UpgradableStatus = UpgradableStatus.UpToDate,
    isOnline: Boolean = false,
    isLoading: Boolean = false,
    val supportError: BondSupportError? = null
) {

    /**
     * Copy of the last online flag, returned by the getter whenever the subject holds no value.
     */
    private var onlineState: Boolean = isOnline

    val isOnlineObservable: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(isOnline)

    val upgradableStatusObservable: BehaviorSubject<UpgradableStatus> =
        BehaviorSubject.createDefault(upgradableStatus)
    val isLoadingObservable: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(isLoading)
    val bondShadowObservable: BehaviorSubject<BondShadow> = BehaviorSubject.createDefault(bondShadow)

    var isOnline: Boolean
        get() = isOnlineObservable.value ?: onlineState
        set(value) {
            // The fallback is updated before the emit, so an observer that reads isOnline back
            // sees the same value.
            onlineState = value
            isOnlineObservable.onNext(value)
        }

    var upgradableStatus
        get() = upgradableStatusObservable.value
        set(value) {
            // A null status is ignored, and the last emitted status stays current.
            value?.let {
                upgradableStatusObservable.onNext(it)
            }
        }

    var isLoading
        get() = isLoadingObservable.value
        set(value) {
            value?.let {
                isLoadingObservable.onNext(it)
            }
        }

    var bondShadow: BondShadow?
        get() = bondShadowObservable.value
        set(value) {
            value?.let {
                bondShadowObservable.onNext(it)
            }
        }

    override fun toString(): String {
        return "$bondID:${bondShadow?.displayName}:${bondShadow?.displayLocation}"
    }
}
