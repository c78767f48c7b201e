/*
 * Backs a screen where the user picks devices of one type, either to build a new group or to
 * change the devices of an existing one. setupWithIntent reads the device type and an optional
 * group ID, then starts a stream of bonds that fills the checkable device list. Taps flip flags on
 * shared CheckableDevice objects and republish the list and the continue-button state. Continue
 * either replaces the group's devices and verifies the result, or picks a free group name, creates
 * the group, syncs the affected shadows and opens the group info screen. setupWithIntent must run
 * first, because selectedType is read both when bonds arrive and when a group is created.
 */
package io.brivenia.bondapp.modules.groups.selectdevices

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.groups.info.GroupInfoActivity
import io.brivenia.bondapp.modules.groups.logGroupCreateError
import io.brivenia.bondapp.modules.groups.logGroupCreated
import io.brivenia.bondapp.modules.groups.logGroupDevicesEditError
import io.brivenia.bondapp.modules.groups.logGroupDevicesEdited
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.pluralNameResource
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondHelper.SyncType
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.UniqueDeviceID
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.BondCommonError
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescriptionOrNull
import brivenia.io.bondsdk.BondSDK

class SelectGroupDevicesViewModel(app: Application) : BaseViewModel(app) {

    // private variables to manage state
    private var isEditMode = false
    /**
     * Set only inside setupWithIntent from the "device_type" extra; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedType: DeviceType
    /**
     * Filled by every emission of loadGroup's subscription; stays null until the first one, and
     * continuing in edit mode while it is null only reports an error.
     */
    private var group: GroupShadow? = null
    /**
     * In edit mode this comes from the "group_id" extra; in create mode it is overwritten with the
     * ID returned by createGroup and then read by showGroupInfoScreen.
     */
    private var groupID: String? = null
    /**
     * Kept apart from compositeDisposable so that each syncAllBonds call disposes the previous
     * bond stream before starting a new one.
     */
    private var syncDisposable: Disposable? = null

    /**
     * List that taps, editGroup, createGroup and the continue button read; it is filled from the
     * collected devices only when the bond stream completes or fails.
     */
    private var checkableDevices = arrayListOf<CheckableDevice>()
    /**
     * IDs of the edited group's devices in the latest bond emission, used to pre-check those
     * devices.
     */
    private var existingDevices = listOf<UniqueDeviceID>()


    // public Live data fields
    var devicesLiveData = MutableLiveData<List<CheckableDevice>>()
    /**
     * True while at least one entry of checkableDevices is checked.
     */
    var showContinueButtonLiveData = MutableLiveData(false)
    var isEditModeLiveData = MutableLiveData<Boolean>()

    // device setup
    fun setupWithIntent(intent: Intent?) {
        // Closes the screen when the intent is null, the extra is missing or DeviceType.from
        // yields null; as a side effect the also block stores a valid type in selectedType.
        if (intent == null || intent.getStringExtra("device_type")?.let { DeviceType.from(it) }
                .also {
                    if (it != null) {
                        selectedType = it
                    }
                } == null) {
            onCleared()
            closeScreenLiveData.value = true
            // Frame 0 of a freshly created Throwable is this method, so the message records the
            // file and line of this report.
            val location = Throwable().stackTrace[0]
            val logMessage =
                "${location.fileName}:${location.lineNumber}"
            BondLogger.reportError("group type is null onCreate!!", LoggerFakeException("group type is null onCreate!!"), logMessage)
            return
        }
        // The presence of a group ID alone switches the screen into edit mode.
        intent.getStringExtra("group_id")?.let {
            isEditMode = true
            isEditModeLiveData.value = true
            groupID = it
            loadGroup(it)
        }
        // other than is edit mode get all the devices
        baseLoadingLiveData.value = true
        // With DONT_SYNC the loading flag is not cleared per emission, only when the stream
        // completes or fails.
        syncAllBonds(SyncType.DONT_SYNC)
    }

    // Public functions exposed to the view method chain here
    fun onDeviceTapped(checkableDevice: CheckableDevice) {
        // The flag is changed in place, and reposting the same list object makes observers redraw.
        val wasChecked = checkableDevice.isChecked
        checkableDevice.isChecked = !wasChecked
        devicesLiveData.value = checkableDevices
        // refresh continue button visibility
        updateContinueButton()

    }

    fun onSectionButtonTapped(devices: List<CheckableDevice>) {
        // if all selected, then un-check and vice versa
        val allAreChecked = devices.all { it.isChecked }
        devices.forEach { it.isChecked = !allAreChecked }
        devicesLiveData.value = checkableDevices
        updateContinueButton()
    }

    fun onContinueButtonTapped(activity: Activity) {
        if (isEditMode) {
            group?.let {
                editGroup(activity, it)
            } ?: run {
                // this should never happen, so close this and return error
                onCleared()
                closeScreenLiveData.value = true
                val location = Throwable().stackTrace[0]
                val logMessage =
                    "${location.fileName}:${location.lineNumber}"
                BondLogger.reportError("Should never be on edit mode with null group!", LoggerFakeException("Should never be on edit mode with null group!"), logMessage)
            }
        } else {
            createGroup(activity)
        }
    }

    // private functions to access data
    private fun loadGroup(groupID: String) {
        // Each emission replaces group, so editGroup always works on the most recent shadow.
        val observable = BondHelper.getAndObserveGroupShadow(groupID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribe(core@{
            group = it
        }, core@{
            BondLogger.logError(it)
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        })
        compositeDisposable.add(disposable)
    }


// MARK: get Bonds and Devices methods
    private fun syncAllBonds(syncType: SyncType) {
        // Local to this call and keyed by unique device ID, so a device seen in several emissions
        // appears once, with the later entry replacing the earlier one.
        val devicesMap = hashMapOf<UniqueDeviceID, CheckableDevice>()
        syncDisposable?.dispose()
        syncDisposable = BondHelper.getAllBondsInParallel(syncType == SyncType.FULL_SYNC, syncType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                /*onNext*/ {
                    // Bonds without group support add nothing to the list.
                    if (it.supportsGroups) {
                        // Reset on every emission; a bond that does not hold the edited group
                        // yields an empty list.
                        existingDevices = groupID?.let {
                            groupID -> it.groups[groupID]?.deviceIDs
                        }.orEmpty()
                        // Keeps devices of the selected type that have at least one action,
                        // pre-checked when they already belong to the group.
                        val newDevices =  it.devices.values.filter {
                                device -> device.type == selectedType
                        }.filter {
                                device -> device.actions.isNotEmpty()
                        }.map {
                                device -> CheckableDevice(device, existingDevices.contains(device.uniqueDeviceID))
                        }
                        val addedNewDevices = newDevices.associateBy { device -> device.device.uniqueDeviceID }

                        devicesMap.putAll(addedNewDevices)
                        devicesLiveData.value = devicesMap.values.toList()
                        if (syncType != SyncType.DONT_SYNC) {
                            baseLoadingLiveData.value = false
                        }
                        updateContinueButton()
                    }
            },
                /*onError*/ {
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    // After a failure, the devices collected so far still become the selectable
                    // list.
                    checkableDevices.addAll(devicesMap.values)
                    devicesLiveData.value = checkableDevices
                    updateContinueButton()
                },
                /*onComplete*/ {
                        baseLoadingLiveData.value = false
                        checkableDevices.addAll(devicesMap.values)
                        devicesLiveData.value = checkableDevices
                    })
    }


    // MARK: Actions for buttons
    private fun editGroup(activity: Activity, group: GroupShadow) {
        baseLoadingLiveData.value = true
        val selectedDevices = checkableDevices.filter { it.isChecked }.map { it.device.uniqueDeviceID }
        // Covers bonds that gain devices as well as bonds that lose them, so both are refetched;
        // e.g. selected devices on A and B with a group on B and C give [A, B, C].
        val comboOfOldAndNewBondIDs = (selectedDevices.map { it.bondID }.distinct() + group.bondIDs).distinct()
        val disposable = BondSDK.communication.replaceGroupDevices(group, selectedDevices)
            .flatMapMaybe {
                // Every distinct per-entry status other than "success" counts as an error.
                val errors = it.values.distinct().filter {
                    it != "success"
                }
                if (errors.isEmpty()) {
                    BondHelper.getBondsByID(comboOfOldAndNewBondIDs)
                } else {
                    return@flatMapMaybe Maybe.error<List<BondShadow>>(
                        BondCommonError(
                            when {
                                // An incompatibility message wins over "failure", which wins over
                                // the default text; the plural form is chosen by the number of
                                // selected devices.
                                errors.any { it.contains("devices in array incompatible") } -> {
                                    app.resources.getQuantityString(
                                        R.plurals.x_device_incompatible_groups, selectedDevices.size
                                    )
                                }
                                errors.any { it == "failure" } -> {
                                    app.getString(R.string.bond_communication_failure)
                                }
                                else -> {
                                    app.getString(R.string.default_error_message)
                                }
                            }
                        )
                    )
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(core@{
                baseLoadingLiveData.value = false
                // Rebuilds the group shadows from the refetched bonds and picks the one with the
                // edited group's ID.
                val newGroupShadow = GroupShadow.fromBondShadows(it).firstOrNull {
                    newGroup -> newGroup.id == group.id
                }
                // The edit counts as successful only if the rebuilt group holds every selected
                // device; a missing group counts as failure.
                val didEditGroupSucceed = newGroupShadow?.deviceIDs?.containsAll(selectedDevices) == true
                if (didEditGroupSucceed) {
                    AnalyticsHelper.logGroupDevicesEdited(group.id)
                    activity.finish()
                } else {
                    AnalyticsHelper.logGroupDevicesEditError("Failed to update group devices", this.groupID ?: "Unknown")
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
            }, {
                baseLoadingLiveData.value = false
                BondLogger.logError(it)
                AnalyticsHelper.logGroupDevicesEditError(it.localizedMessage ?: "Unknown Error", this.groupID ?: "Unknown")
                // A BondCommonError carries the message built in flatMapMaybe, so it is shown as
                // is.
                snackbarErrorLiveData.value = if (it is BondCommonError) it.localizedMessage else app.getString(R.string.default_error_message)
            })

        compositeDisposable.add(disposable)
    }

    private fun createGroup(activity: Activity) {
        baseLoadingLiveData.value = true
        val selectedDevices = checkableDevices.filter {
            it.isChecked
        }
        // Devices without a location count as the "unknown" text; take(2) is enough to tell one
        // location from several. For example, kitchen and kitchen give "kitchen", while kitchen
        // and den give the "my" text.
        val location = selectedDevices.map {
            it.device.location ?: app.getString(R.string.unknown)
        }.distinct().take(2).let {
            // if there is only one location, then write the group match that otherwise group is my
            if (it.size == 1) {
                it.first()
            } else {
                app.getString(R.string.my)
            }
        }

        // finds a suitable group name to avoid conflict
        val baseGroupName = app.getString(
            R.string.group_location_device_type_name,
            location,
            app.resources.getQuantityString(selectedType.pluralNameResource, 2)
        )
        // name shown on the group info screen, updated when a numbered name is picked
        var groupName = baseGroupName
        // Picks a free name. If the base name is taken, it tries "base 1", "base 2" and so on;
        // with "X" and "X 1" existing, the loop tries 1 to 3 and picks "X 2". The range holds more
        // candidates than there are taken names, so one is always free. If the base name is free,
        // it is used as is, even when numbered names exist. If fetching bonds fails, the base name
        // is used.
        val disposable = BondHelper.getAllBonds(false, SyncType.DONT_SYNC).map { bonds ->
            val existingGroupNames = bonds.flatMap { bond ->
                bond.groups.values.mapNotNull { it.name }
            }
            val matchingGroupNames = existingGroupNames.filter {
                it.startsWith(baseGroupName)
            }
            var finalGroupName = baseGroupName
            if (matchingGroupNames.contains(baseGroupName)) {
                // search for a new name
                for (i in 1..matchingGroupNames.size + 1) {
                    val newName = "$baseGroupName $i"
                    if (!matchingGroupNames.contains(newName)) {
                        // this is the new name
                        finalGroupName = newName
                        // Also written to the captured variable so that the success callback can
                        // pass the chosen name to the info screen.
                        groupName = newName
                        break
                    }
                }
            }
            return@map finalGroupName
        }.onErrorReturnItem(baseGroupName).flatMapObservable { finalGroupName ->
            BondSDK.communication.createGroup(
                finalGroupName,
                selectedDevices.map { it.device.uniqueDeviceID }
            ).doOnNext {
                BondLogger.logDebug("create group onNext with $it")
                // The created ID is kept in the field for analytics and the info screen. A failed
                // create is logged and passed on to the error callback, so the sync steps and the
                // success callback do not run.
                groupID = it
            }.doOnError {
                BondLogger.logError(it)
            }.doOnComplete {
                BondLogger.logDebug("createGroup onComplete")
            }.map { groupID }
        }.flatMap { groupID ->
            return@flatMap Observable.fromIterable(selectedDevices.map { it.device.bondId }.distinct()).flatMap { bondID ->
                return@flatMap BondHelper.getAndSyncShadow(bondID).toObservable().onErrorResumeNext(Observable.empty())
            }.ignoreElements().andThen(BondHelper.getAndSyncGroupShadow(groupID!!))
        }.takeLast(1).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // takeLast(1) limits this to at most one call; groupID is the field set by the
                    // create step.
                    AnalyticsHelper.logGroupCreated(groupID)
                    baseLoadingLiveData.value = false
                    showGroupInfoScreen(activity, groupName = groupName)
                }, {
                    BondLogger.logError(it)
                    AnalyticsHelper.logGroupCreateError(it.localizedMessage ?: "Unknown Error")
                    baseLoadingLiveData.value = false
                    // Falls back to the generic message when the error carries no Bond
                    // description.
                    snackbarErrorLiveData.value = it.bondErrorDescriptionOrNull ?: app.getString(R.string.default_error_message)
                })
        compositeDisposable.add(disposable)
    }

    private fun updateContinueButton() {
        // Reads checkableDevices, not the devices published during onNext.
        showContinueButtonLiveData.value = checkableDevices.any { it.isChecked }
    }

    /**
     * The screen is started with request code 0; with no group ID, an error is reported and shown
     * instead.
     */
    private fun showGroupInfoScreen(activity: Activity, groupName: String) {
        groupID?.let { groupID ->
            val intent = GroupInfoActivity.buildIntent(activity, groupID, groupName)
            activity.startActivityForResult(intent, 0)
        } ?: run {
            val location = Throwable().stackTrace[0]
            val logMessage =
                "${location.fileName}:${location.lineNumber}"
            BondLogger.reportError("Null group ID on show Group Info screen", LoggerFakeException("Null group ID on show Group Info screen"), logMessage)
            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
        }
    }

    // MARK: Model classes
    inner class CheckableDevice(val device: DeviceShadow, isChecked: Boolean) {
        /**
         * Mutable, and the same instances are shared with devicesLiveData, so toggles appear once
         * the list is reposted.
         */
        var isChecked = isChecked
    }
}
