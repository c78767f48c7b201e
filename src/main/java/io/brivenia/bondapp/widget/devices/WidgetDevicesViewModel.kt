/*
 * Feeds a widget's device picker: construction publishes the sign-in state, shows devices from the
 * cached home snapshot, then reloads homes from the backend and fetches cloud devices for every
 * bond. Each load ends in refreshDisplayedDevices, which rebuilds the cell list, merges it into
 * devicesLiveData, regroups the shown cells by bond and probes bonds whose online status is
 * unknown. Probe hits mark those cells online and write ONLINE into the shared shadow and its
 * cache. setupWithIntent has to run before the tap handlers so they forward the right widgetID,
 * and every subscription is kept in compositeDisposable.
 */
package io.brivenia.bondapp.widget.devices

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.dashboard.DashboardItem
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.widget.controls.WidgetControlsActivity
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.Home
import brivenia.io.bondcommons.enums.OnlineStatus
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class WidgetDevicesViewModel(app: Application) : BaseViewModel(app) {

    val userSignedInLiveData = MutableLiveData<Boolean>()
    val devicesLiveData = MutableLiveData<List<DashboardItem>>()

    /**
     * Keys are whatever the per-bond cloud fetches return; the map is replaced as a whole, and
     * only when a fetch round yields at least one device.
     */
    var cloudDevices = HashMap<String, CloudDevice>()
    var homes = listOf<Home>()

    /**
     * Stays 0 until setupWithIntent reads the intent; the tap handlers forward whatever value is
     * here.
     */
    private var widgetID: Int = 0

    // Displayed device cells grouped by bond ID, so probe results can update their online state.
    private val deviceCellsByBond = HashMap<String, MutableList<DeviceCellData>>()

    // Shadow of each bond, used to cache the online status found by the probe.
    private val shadowsByBond = HashMap<String, BondShadow>()

    /**
     * Loading starts in the constructor, so the first values may already be in the LiveData before
     * the view observes them.
     */
    init {
        userSignedInLiveData.value = BondSDK.backend.isUserSignedIn

        fetchUserDevices()
    }

    fun setupWithIntent(intent: Intent?) {
        if (intent != null) {
            // An invalid ID is only reported; widgetID keeps INVALID_APPWIDGET_ID and is still
            // sent along on taps.
            widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

            if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
                BondLogger.reportError(
                    "widgetID is invalid!!",
                    LoggerFakeException("widgetID is invalid!!")
                )
            }
        } else {
            BondLogger.reportError(
                "widgetID is null onCreate!!",
                LoggerFakeException("widgetID is null onCreate!!")
            )
        }
    }

    private fun fetchUserDevices() {
        // Show the devices from the in-memory home snapshot right away, if there is one.
        val snapshot = HomesHelper.nonDealerHomesSnapshot()
        if (snapshot.isNotEmpty()) {
            homes = snapshot
            refreshDisplayedDevices()
        } else {
            // Only show the spinner when we have nothing cached to display yet.
            baseLoadingLiveData.value = true
        }

        // The backend result replaces the snapshot shown above, and its bond IDs drive the
        // cloud-device fetch.
        val disposable = HomesHelper.fetchNonDealerHomesWithBonds()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { homes ->
                    baseLoadingLiveData.value = false
                    this.homes = homes
                    refreshDisplayedDevices()

                    // Homes with bonds A, B and another with C give [A, B, C]; a bond listed in
                    // two homes appears twice and is fetched twice.
                    val allBondIDs = mutableListOf<String>()
                    for (home in homes) {
                        allBondIDs.addAll(home.bonds.keys)
                    }

                    fetchCloudDevices(allBondIDs)
                },
                {
                    BondLogger.logError(it)
                    baseLoadingLiveData.value = false
                    snackbarErrorLiveData.value = it.localizedMessage
                }
            )
        compositeDisposable.addAll(disposable)
    }

    private fun fetchCloudDevices(bondIDs: List<String>) {
        val finalCloudDevices = hashMapOf<String, CloudDevice>()
        // Each per-bond fetch turns its own error into an empty stream, so one failing bond does
        // not stop the merge or the completion handler.
        val observables = bondIDs.map { bondID ->
            BondSDK.backend.fetchCloudDevices(bondID).toObservable()
                .onErrorResumeNext { t: Throwable ->
                    BondLogger.logError(t)
                    Observable.empty()
                }
        }

        val disposable = Observable.merge(observables)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cloudDevicesMap: HashMap<String, CloudDevice> ->
                    finalCloudDevices.putAll(cloudDevicesMap)
                },
                {
                    BondLogger.logError(it)
                    snackbarErrorLiveData.value = it.localizedMessage
                },
                {
                    // With no devices from any bond, the earlier cloudDevices and the shown list
                    // stay as they were.
                    if (finalCloudDevices.isEmpty()) {
                        return@subscribe
                    }
                    cloudDevices = finalCloudDevices
                    refreshDisplayedDevices()
                }
            )

        compositeDisposable.add(disposable)
    }

    private fun refreshDisplayedDevices() {
        // If one bond ID appears in two homes, toMap keeps the name of the later home.
        val bondIdToHomeName = homes.flatMap { home ->
            home.bonds.keys.map { bondId -> bondId to home.name }
        }.toMap()

        // Cached online state of each bond; null means unknown and is probed below.
        shadowsByBond.clear()
        val initialOnlineByBond = HashMap<String, Boolean?>()
        for (home in homes) {
            for ((bondId, shadow) in home.bonds) {
                shadowsByBond[bondId] = shadow
                // For example, ONLINE gives true and OFFLINE gives false; any other status gives
                // null, and only those bonds are probed at the end.
                initialOnlineByBond[bondId] = when (
                    BondHelper.useCachedOnlineStatus(shadow).onlineStatus
                ) {
                    OnlineStatus.ONLINE -> true
                    OnlineStatus.OFFLINE -> false
                    else -> null
                }
            }
        }

        val listOfDeviceCellData: MutableList<DeviceCellData> = homes.flatMap { home ->
            home.bonds.flatMap { (bondId, bondShadow) ->
                bondShadow.devices.values.map { DeviceCellData.createFromDeviceShadow(it, upgradableStatus = null, isOnline = initialOnlineByBond[bondId], isLoading = false, sectionLabel = home.name) }
            }
        }.toMutableList()

        // A cloud device whose bond is in no loaded home gets null for both its online state and
        // its section label.
        listOfDeviceCellData += cloudDevices.values.map { DeviceCellData.createFromCloudDevice(it, isOnline = initialOnlineByBond[it.bondID], isLoading = false, sectionLabel = bondIdToHomeName[it.bondID]) }

        // Merge into the current list, reusing the existing item instances.
        val existingItems = devicesLiveData.value ?: emptyList()
        val newItems = listOfDeviceCellData.map { DashboardItem.DeviceDashboardItem(it) }
        val merged = DashboardItem.mergeRetainingInstances(existingItems, newItems)

        // Group the displayed cells by bond so probe results can update them.
        deviceCellsByBond.clear()
        // Cells are taken from the merged list rather than the fresh one, so probe updates change
        // the instances actually displayed.
        for (item in merged.filterIsInstance<DashboardItem.DeviceDashboardItem>()) {
            deviceCellsByBond.getOrPut(item.deviceCell.bondID) { mutableListOf() }
                .add(item.deviceCell)
        }
        // Publishing before the probe starts means probe hits arrive after the list is set and
        // change its cells in place, without posting a new value.
        devicesLiveData.value = merged

        // Probe the bonds whose online status is unknown.
        probeOnlineStatus(initialOnlineByBond.filterValues { it == null }.keys.toList())
    }

    // Checks bonds with an unknown online status through the SDK; a failure just
    // leaves the bond not marked online.
    private fun probeOnlineStatus(bondIDs: List<String>) {
        if (bondIDs.isEmpty()) return
        // Probes run concurrently, each on the io scheduler, and emit bond IDs in completion
        // order; a probe from an earlier refresh still looks its bond up in the current
        // deviceCellsByBond when it lands.
        val disposable = Flowable.fromIterable(bondIDs)
            .flatMapMaybe { bondID ->
                BondSDK.communication.getVersion(bondID)
                    .subscribeOn(Schedulers.io())
                    .map { bondID } // distinguish which bond succeeded
                    .onErrorComplete() // any failure ⇒ this bond simply isn't online
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { bondID ->
                    // Reachable ⇒ it is online.
                    deviceCellsByBond[bondID]?.forEach { it.isOnline = true }

                    // Remember the online status in the cache.
                    shadowsByBond[bondID]?.let {
                        // The shadow is the same object held in homes, so the next refresh reads
                        // ONLINE from it and skips probing that bond.
                        it.onlineStatus = OnlineStatus.ONLINE
                        BondHelper.saveToOnlineStatusCache(it)
                    }
                },
                { BondLogger.logError(it) }
            )
        compositeDisposable.add(disposable)
    }

    fun onDeviceTapped(activity: Activity, device: DeviceShadow) {
        // Results come back to the calling activity under SELECT_COMMANDS, tagged with this widget
        // and the device's bond and ID.
        activity.startActivityForResult(WidgetControlsActivity.buildIntent(context = activity, widgetID = widgetID,bondID = device.bondId, deviceID = device.id), RequestCodes.SELECT_COMMANDS)
    }

    fun onCloudDeviceTapped(activity: Activity, cloudDevice: CloudDevice) {
        // Same as a bond device tap, except the whole CloudDevice is handed to the controls
        // activity.
        activity.startActivityForResult(WidgetControlsActivity.buildIntentForCloudDevice(context = activity, widgetID = widgetID, cloudDevice = cloudDevice), RequestCodes.SELECT_COMMANDS)
    }
}
