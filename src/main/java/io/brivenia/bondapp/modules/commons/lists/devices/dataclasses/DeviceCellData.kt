/*
 * Holds one device's cell state, built by the companion factories either from a local shadow or
 * from a cloud record, with its changing values mirrored in BehaviorSubjects for observers.
 * Assigning deviceShadow recomputes hasActiveSchedule, whose setter emits on its own subject, so
 * both streams update together. refresh copies newer state onto this instance, so existing
 * subscriptions keep receiving it. id and bondID come from the cloud record or the shadow,
 * depending on isCloudDevice, and are empty strings when that source is missing.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.dataclasses

import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.getDeviceIcon
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.reactivex.subjects.BehaviorSubject

import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceType

class DeviceCellData(
    deviceShadow: DeviceShadow?,
    upgradableStatus: UpgradableStatus?,
    isOnline: Boolean?,
    isLoading: Boolean = false,
    var cloudDevice: CloudDevice? = null,
    private val isCloudDevice: Boolean = false,
    val name: String,
    val location: String,
    val deviceType: DeviceType
) {

    private var onlineState: Boolean? = isOnline
    private var upgradableStatusState: UpgradableStatus? = upgradableStatus

    /**
     * A null shadow still sets hasActiveSchedule to false, which emits false, but
     * deviceShadowObservable emits nothing and keeps its last shadow.
     */
    var deviceShadow: DeviceShadow? = deviceShadow
        set(value) {
            field = value
            hasActiveSchedule = value?.schedules?.any { it.isEnabled == true } ?: false
            value?.let {
                deviceShadowObservable.onNext(it)
            }
        }

    /**
     * True only if some schedule has isEnabled exactly true; a null isEnabled counts as off. The
     * initializer bypasses the setter, so nothing is emitted before the subject below exists.
     */
    var hasActiveSchedule = deviceShadow?.schedules?.any { it.isEnabled == true } ?: false
        set(value) {
            field = value
            hasActiveScheduleObservable.onNext(value)
        }

    val hasActiveScheduleObservable: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(hasActiveSchedule)

    val deviceShadowObservable: BehaviorSubject<DeviceShadow> =
        deviceShadow?.let { BehaviorSubject.createDefault(it) } ?: BehaviorSubject.create()

    /**
     * Starts empty even when isOnline was given, so the getter falls back to onlineState until a
     * non-null value is set.
     */
    val isOnlineObservable: BehaviorSubject<Boolean> = BehaviorSubject.create()

    val isLoadingObservable: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(isLoading)
    /**
     * Null when built without a status, as createFromCloudDevice always is; upgradableStatus then
     * reads the last value set.
     */
    val upgradableStatusObservable: BehaviorSubject<UpgradableStatus>? = upgradableStatus?.let {
        BehaviorSubject.createDefault(it)
    }

    var isOnline: Boolean?
        get() = isOnlineObservable.value ?: onlineState
        set(value) {
            onlineState = value
            value?.let {
                isOnlineObservable.onNext(it)
            }
        }

    var isLoading
        get() = isLoadingObservable.value
        set(value) {
            value?.let {
                isLoadingObservable.onNext(it)
            }
        }

    /**
     * Reads the subject when there is one, else upgradableStatusState. A null set clears the
     * fallback but leaves the subject's last value, so the getter still returns that value.
     */
    var upgradableStatus: UpgradableStatus?
        get() = upgradableStatusObservable?.value ?: upgradableStatusState
        set(value) {
            upgradableStatusState = value
            value?.let {
                upgradableStatusObservable?.onNext(it)
            }
        }

    /**
     * Null online state or status in newCellData clears only the fallback fields, while a null
     * shadow also resets hasActiveSchedule.
     */
    fun refresh(newCellData: DeviceCellData) {
        isOnline = newCellData.isOnline
        upgradableStatus = newCellData.upgradableStatus
        deviceShadow = newCellData.deviceShadow
    }

    val id: String
        get() = if (isCloudDevice) cloudDevice?.deviceID ?: "" else deviceShadow?.id ?: ""

    val bondID: String
        get() = if (isCloudDevice) {
            cloudDevice?.bondID ?: ""
        } else {
            deviceShadow?.bondId ?: ""
        }

    val image: Int
        get() {
            // The shadow's own icon wins; cloud-built cells, which have no shadow, use the icon
            // for deviceType.
            deviceShadow?.let {
                return it.getDeviceIcon()
            }
            return deviceType.iconImageResource
        }

    override fun toString(): String {
        return "$bondID:${id}:$name:$location"
    }

    companion object {
        fun createFromDeviceShadow(
            deviceShadow: DeviceShadow,
            upgradableStatus: UpgradableStatus?,
            isOnline: Boolean?,
            isLoading: Boolean,
            sectionLabel: String? = null
        ): DeviceCellData {
            return DeviceCellData(
                deviceShadow = deviceShadow,
                upgradableStatus = upgradableStatus,
                isOnline = isOnline,
                isLoading = isLoading,
                name = deviceShadow.name ?: "",
                location = sectionLabel ?: deviceShadow.location ?: "",
                deviceType = deviceShadow.type ?: DeviceType.GENERIC
            )
        }

        /**
         * Unknown cloud types become GENERIC, and a given sectionLabel replaces the record's
         * location.
         */
        fun createFromCloudDevice(
            cloudDevice: CloudDevice,
            isOnline: Boolean?,
            isLoading: Boolean,
            sectionLabel: String? = null
        ): DeviceCellData {
            return DeviceCellData(
                deviceShadow = null,
                upgradableStatus = null,
                isOnline = isOnline,
                isLoading = isLoading,
                cloudDevice = cloudDevice,
                isCloudDevice = true,
                name = cloudDevice.name,
                location = sectionLabel ?: cloudDevice.location,
                deviceType = DeviceType.from(cloudDevice.type) ?: DeviceType.GENERIC
            )
        }
    }
}
