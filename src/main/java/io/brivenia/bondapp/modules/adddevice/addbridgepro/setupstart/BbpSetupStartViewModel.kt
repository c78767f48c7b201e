/*
 * Holds the state of the Bridge Pro setup-start screen and decides which screen comes next.
 * setupWithIntent must run first. It takes the flow data and connection type from the intent's
 * JSON extra, or failing that from the int extra. If neither yields a type, it closes the screen
 * and reports an error. The flowData it builds is shared with later screens. For ETHERNET,
 * startNextStep scans the local network and publishes whether any bridge was found; the activity
 * passes that back into showLocalBondsScreen. Any other type opens the searching screen directly.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.setupstart

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal.ChooseBbpLocalActivity
import io.brivenia.bondapp.modules.adddevice.addbridgepro.nobbponlocalnetwork.NoBbpOnLocalNetworkActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.helpers.ZendeskHelper
import io.brivenia.bondapp.shared.livedata.SingleLiveEvent
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondapp.shared.constants.ZendeskConstants

class BbpSetupStartViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Stays null until setupWithIntent finds a valid type, and stays null if both extras fail.
     */
    private var connectionType: SetupConnectionType? = null

    /**
     * Keeps the running scan so a second Next tap can cancel it before starting a new one.
     */
    private var localNetworkListenerDisposable: Disposable? = null

    var connectionTypeLiveData = MutableLiveData<SetupConnectionType>()

    /**
     * Whether the local network scan found a Bridge Pro. The screen shown when the scan ends opens
     * the next screen, so one recreated while the scan runs still moves on.
     */
    val localBbpsFoundLiveData = SingleLiveEvent<Boolean>()

    /**
     * Used as is when the intent has no parsable JSON; a parsed object replaces it entirely.
     */
    private var flowData: DeviceAddFlowData =
        DeviceAddFlowData(addDeviceType = AddDeviceType.BRIDGE_PRO)

    fun setupWithIntent(intent: Intent) {
        // Extract flow data from intent
        val flowDataJson = intent.getStringExtra("device_add_flow_data")
        flowDataJson?.let {
            val parsed = DeviceAddFlowData.fromJsonString(it)
            if (parsed != null) {
                flowData = parsed
                // The parsed data may carry a null type, in which case the int extra below is
                // still tried.
                connectionType = parsed.connectionType
            }
        }

        // Fall back to the connection type extra
        if (connectionType == null) {
            // -1 is what comes back when the extra is absent.
            val connectionTypeInt = intent.getIntExtra("connection_type", -1)
            var type = SetupConnectionType.fromInt(connectionTypeInt)

            if (type == null) {
                onCleared()
                closeScreenLiveData.value = true
                // The first frame of a new Throwable is this method, so the report carries this
                // file and line as its location.
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "Connection Type parsing error.",
                    LoggerFakeException("Connection Type parsing error."),
                    "${element.fileName}:${element.lineNumber}"
                )
                type = null
            }
            connectionType = type
            flowData.connectionType = type
        }

        // Only a non-null type is posted, so the activity's observer never sees null; after a
        // failed parse nothing is posted and the screen just closes.
        connectionType?.let { connectionTypeLiveData.value = it }
    }

    fun startNextStep(activity: Activity) {
        // Keeps the flow data handed to the next screen in step with the current type.
        flowData.connectionType = connectionType
        if (connectionType == SetupConnectionType.ETHERNET) {
            checkForLocalBonds()
        } else {
            showScanWifiScreen(activity)
        }
    }

    fun onHelpRequested(context: Context) {
        ZendeskHelper.showArticle(context, ZendeskConstants.RESET_BRIDGE_ARTICLE_ID)
    }

    /**
     * Looks for Bond Bridge Pros on the local network; the screen shown then opens the matching
     * screen.
     */
    private fun checkForLocalBonds() {
        // Without this, repeated taps would leave several scans running, each posting its own
        // result.
        localNetworkListenerDisposable?.dispose()
        baseLoadingLiveData.value = true

        // firstOrError uses only the first list emitted; a stream that completes without emitting
        // goes to the error branch.
        localNetworkListenerDisposable = BondSetupHelper.observeLocalNetworkBbp(false)
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bbps ->
                baseLoadingLiveData.value = false
                // For example, one bridge gives true and the choose screen, while an empty list
                // gives false and the no-bridge screen.
                localBbpsFoundLiveData.value = bbps.isNotEmpty()
            }) { throwable ->
                BondLogger.logError(throwable)
                baseLoadingLiveData.value = false
                // A failed scan counts as none found, so the user still moves on to a screen.
                localBbpsFoundLiveData.value = false
            }
            .also {
                localNetworkListenerDisposable = it
                compositeDisposable.add(it)
            }
    }

    /**
     * Called by the activity with each scan result it observes.
     */
    fun showLocalBondsScreen(activity: Activity, found: Boolean) {
        if (found) {
            showChooseLocalBondScreen(activity)
        } else {
            showNoLocalBondsFoundScreen(activity)
        }
    }

    private fun showScanWifiScreen(activity: Activity) {
        activity.startActivityForResult(SearchingForDeviceActivity.buildIntent(activity, flowData), 0)
    }

    private fun showNoLocalBondsFoundScreen(activity: Activity) {
        activity.startActivityForResult(NoBbpOnLocalNetworkActivity.buildIntent(activity, flowData), 0)
    }

    private fun showChooseLocalBondScreen(activity: Activity) {
        // Unlike the other two screens, this one is opened without the flow data.
        activity.startActivityForResult(ChooseBbpLocalActivity.buildIntent(activity), 0)
    }

}
