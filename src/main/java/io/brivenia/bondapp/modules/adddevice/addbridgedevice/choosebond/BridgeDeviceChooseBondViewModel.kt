/*
 * Lists the user's Bond bridges for the add-device flow and, once one is picked, checks it is
 * reachable before opening the device-type selection screen. On construction it reads all stored
 * shadows, keeps those whose serial maps to a bridge type, publishes them as cells, then sends one
 * reachability request per bridge that updates each cell in place. A click chains a bridge-info
 * check with a 4-second limit, then an assets-profile fetch, then starts the next activity.
 * Loading and error state go out through LiveData, and every subscription is added to the base
 * composite disposable.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.choosebond

import android.app.Activity
import android.app.Application
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection.BridgeDeviceTypeSelectionActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.helpers.AssetsProfileHelper
import io.brivenia.bondcommons.helpers.ImageLoader
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondsdk.BondSDK

class BridgeDeviceChooseBondViewModel(app: Application) : BaseViewModel(app)
{
    val dashboardBondsLiveData = MutableLiveData<List<BondCellData>>()
    val errorLiveData = MutableLiveData<String>()
    /**
     * Keyed by bondID so that a reload can carry each bridge's previous online and upgrade status
     * over to its new cell.
     */
    private var dashboardBonds = hashMapOf<String, BondCellData>()

    init
    {
        loadBonds()
    }

    // UI
    fun onBondClicked(activity: Activity, shadow: BondShadow)
    {
        // Cleared on this call's error path and in both branches of getAssetsProfile, so the
        // spinner stops whatever the outcome.
        baseLoadingLiveData.value = true

        // Only reachability matters here: the returned info is ignored, and a reply slower than 4
        // seconds takes the error path.
        val bridgeInfoSub = BondSDK.communication
            .getBridgeInfo(shadow.bondID)
            .subscribeOn(Schedulers.io())
            .timeout(4, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                getAssetsProfile(activity, shadow)
            }, {
                baseLoadingLiveData.value = false
                errorLiveData.value = app.applicationContext.getString(R.string.bridge_communication_failure)
                BondLogger.logError(it)
            })
        compositeDisposable.add(bridgeInfoSub)
    }

    private fun getAssetsProfile(activity: Activity, bondShadow: BondShadow)
    {
        val assetsProfileSub = AssetsProfileHelper.getAssetsProfile(bondShadow.bondID)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ profile ->
                baseLoadingLiveData.value = false

                // Preloads the branded image at the display width and 304 dp height, and is
                // skipped if any link in this chain is null.
                profile?.brand?.images?.brandedLifestyleImage?.asImageLoadable()?.let {
                    ImageLoader.preloadImage(app, it, activity.windowManager?.defaultDisplay?.width,
                        304.dpToPx().toInt())
                }
                showTypeSelectionScreen(activity, bondShadow.bondID, profile)
            }, {
                // A failed profile fetch does not stop the flow; the next screen still opens, with
                // a null profile.
                baseLoadingLiveData.value = false
                showTypeSelectionScreen(activity, bondShadow.bondID, null)
            })
        compositeDisposable.add(assetsProfileSub)
    }

    private fun showTypeSelectionScreen(activity: Activity, bondId: String, profile: DeviceAssetsProfile?)
    {
        val intent = BridgeDeviceTypeSelectionActivity.buildIntent(activity, DeviceAddFlowData(bondID = bondId, bridgeAssetsProfile = profile))
        activity.startActivityForResult(intent, 0)
    }

    private fun loadBonds()
    {
        // Taken before dashboardBonds is replaced, so the subscriber reads the previous statuses,
        // not the new map.
        val oldDataArray = dashboardBonds
        val allBondShadowsSub = BondSDK.database
            .fetchAll()
            .map { allBonds: List<BondShadow> ->
                allBonds.filter { bond ->
                    val type = BondType.fromSerial(bond.bondID)
                    // Serials that BondType cannot map give null and are dropped instead of
                    // failing the stream.
                    return@filter type?.isBondBridge ?: false
                }
            }
            .subscribe({ bridges ->
                AnalyticsHelper.logSetupBondAvailableCount(bridges.size)
                // A bridge with no earlier entry starts as UpToDate and offline; the last argument
                // is always true here.
                dashboardBonds = bridges.map {
                    BondCellData(
                        it.bondID,
                        it,
                        oldDataArray[it.bondID]?.upgradableStatus ?: UpgradableStatus.UpToDate,
                        oldDataArray[it.bondID]?.isOnline ?: false,
                        true
                    )
                }.associateBy { it.bondID }.toHashMap()

                // postValue is used because this subscriber sets no observeOn and may run off the
                // main thread.
                dashboardBondsLiveData.postValue(dashboardBonds.values.toList())

                // don't block UI
                checkIfBondsAreOnline()
            }, {
                BondLogger.logError(it)
            })
        compositeDisposable.add(allBondShadowsSub)
    }

    private fun checkIfBondsAreOnline()
    {
        for (data in dashboardBonds.values) // one async request per bond
        {
            // These flags are written on the same BondCellData objects already published; no new
            // list value is posted afterwards.
            data.isLoading = true
            val getAllBridgesSub = BondSDK.communication
                .getBridgeInfo(data.bondID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    val shadow = data.bondShadow
                    // If the cell has no shadow, the info is dropped, but the bridge is still
                    // marked online.
                    shadow?.bridgeInfo = info
                    data.bondShadow = shadow
                    data.isLoading = false
                    data.isOnline = true
                }, {
                    data.isLoading = false
                    data.isOnline = false
                    BondLogger.logError(it)
                })
            compositeDisposable.add(getAllBridgesSub)
        }
    }
}
