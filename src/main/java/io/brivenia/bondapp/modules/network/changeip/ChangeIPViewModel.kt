/*
 * Backs a screen that edits a device's IP settings for one connection type: static or DHCP mode,
 * plus address, gateway and netmask. setupWithIntent must run first. It reads the id and
 * connection type from the intent, then loads the shadow from the database, which seeds both the
 * editable info and a snapshot copy. The edit handlers change the one BondIPInfo instance in place
 * and republish it through bondIPInfoLiveData. Saving checks the static fields, sends the settings
 * through BondSDK on an IO thread, and closes the screen on success.
 */
package io.brivenia.bondapp.modules.network.changeip

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.extensions.isValidIPAddress
import io.brivenia.bondapp.shared.pokos.BondIPInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ChangeIPViewModel(app: Application) : BaseViewModel(app) {

    //region Variables

    private var bondShadow: BondShadow? = null

    private lateinit var bondID: String
    /**
     * The working copy that every edit handler mutates. It stays uninitialized until the shadow
     * load succeeds, so calling a handler earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var bondIPInfo: BondIPInfo
    /**
     * A separate copy taken at load time. Comparing the working instance with itself would always
     * report equality, so the snapshot must be its own object.
     */
    private lateinit var initialIPInfo: BondIPInfo
    private lateinit var connectionType: BondConnectionType

    //endregion

    //region LiveData

    var bondIPInfoLiveData: MutableLiveData<BondIPInfo> = MutableLiveData()

    //endregion

    //region Init

    fun setupWithIntent(intent: Intent?) {
        // A null intent also yields a null id through the safe call. The check below then lets the
        // code use intent as non-null.
        val id = intent?.getStringExtra("bond_id")
        if (intent == null || id == null) {
            // Frame 0 of a fresh Throwable is this method, which gives the report its file and
            // line.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"), "${element.fileName}:${element.lineNumber}")
            closeScreenLiveData.value = true
            return
        }
        bondID = id

        // From API 33 the typed overload is used. Older versions use a safe cast, so an extra of
        // the wrong type also becomes null.
        connectionType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("connection_type", BondConnectionType::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("connection_type") as? BondConnectionType

        }.also {
            // The return inside the inline also exits setupWithIntent itself, so the trailing !!
            // is never reached with null.
            if (it == null) {
                val element = Throwable().stackTrace[0]
                BondLogger.reportError("ConnectionType is NULL!", LoggerFakeException("ConnectionType is NULL!"), "${element.fileName}:${element.lineNumber}")
                closeScreenLiveData.value = true
                return
            }
        }!!

        // The shadow is loaded only after bondID and connectionType are set, because
        // onBondShadowUpdated reads connectionType.
        loadBondShadowFromDB(bondID,
            onDone = { bondShadow ->
                this.bondShadow = bondShadow
                onBondShadowUpdated(bondShadow)
            },
            // Close screen
            onError = {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("BondShadow is NULL!", it)
            })
    }

    //endregion

    //region OnResume/onPause

    /**
     * Clears the composite disposable.
     */
    fun onPause() {
        compositeDisposable.clear()
    }

    //endregion

    //region Actions/Events

    fun onBackPressed() {
        // For example, if the user switches DHCP to static and back again, the fields match the
        // snapshot, so the screen closes without a warning.
        if (initialIPInfo == bondIPInfo) {
            closeScreenLiveData.value = true
        } else {
            leaveWithPendingChangesLiveData.value = true
        }
    }

    /**
     * Sets the mode of the IP address to DCHP.
     */
    fun onDchpSelected() {
        setStaticIP(false)
    }

    /**
     * Sets the mode of the IP address to Static.
     */
    fun onStaticSelected() {
        setStaticIP(true)
    }

    fun onIPSet(ipAddress: String?) {
        // The edit changes the shared instance in place. initialIPInfo, being a copy, keeps the
        // loaded values.
        bondIPInfo.ipAddress = ipAddress
        bondIPInfoLiveData.value = bondIPInfo
    }

    fun onGatewaySet(gatewayAddress: String?) {
        bondIPInfo.gatewayAddress = gatewayAddress
        bondIPInfoLiveData.value = bondIPInfo
    }

    fun onNetmaskSet(netmask: String?) {
        bondIPInfo.netmask = netmask
        bondIPInfoLiveData.value = bondIPInfo
    }

    /**
     * Validates the IP address, Gateway Address and Netmask input when static IP is set,
     * prompting the user again if something is invalid, then sends the IP settings to the device.
     */
    fun onSaveClicked(context: Context) {
        // In DHCP mode no field is checked. In static mode a null field fails, because ?. gives
        // null, which is not true.
        if (bondIPInfo.isStaticIPSet) {
            if (bondIPInfo.ipAddress?.isValidIPAddress() != true) {
                baseDialogMessageLiveData.value = context.getString(R.string.invalid_static_ip_fields) // Prompt the user again
                return
            }

            if (bondIPInfo.gatewayAddress?.isValidIPAddress() != true) {
                baseDialogMessageLiveData.value = context.getString(R.string.invalid_static_ip_fields) // Prompt the user again
                return
            }

            if (bondIPInfo.netmask?.isValidIPAddress() != true) {
                baseDialogMessageLiveData.value = context.getString(R.string.invalid_static_ip_fields) // Prompt the user again
                return
            }
        }

        // The branch uses the type stored in bondIPInfo. Any type other than WIFI or ETHERNET
        // returns without showing loading or sending anything.
        val single = when (bondIPInfo.connectionType) {
            BondConnectionType.WIFI -> {
                BondSDK.communication.setWifiIPInfo(bondID, bondIPInfo.isStaticIPSet, bondIPInfo.ipAddress, bondIPInfo.gatewayAddress, bondIPInfo.netmask)
            }
            BondConnectionType.ETHERNET -> {
                BondSDK.communication.setEthernetIPInfo(bondID, bondIPInfo.isStaticIPSet, bondIPInfo.ipAddress, bondIPInfo.gatewayAddress, bondIPInfo.netmask)
            }
            else -> {
                return
            }
        }

        // Loading is shown before the subscription starts, and both callbacks clear it.
        baseLoadingLiveData.value = true
        val compositeDisposable = single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                baseLoadingLiveData.value = false
                closeScreenLiveData.value = true
            }, {
                baseLoadingLiveData.value = false
                snackbarErrorLiveData.value = context.getString(R.string.error_communicating_with_device)
                BondLogger.logError(it)
            })

        // The local name hides the property, hence this. Once added here, a pending save is
        // disposed when onPause clears the composite.
        this.compositeDisposable.add(compositeDisposable)
    }

    //endregion

    //region Helper Methods

    private fun setStaticIP(static: Boolean) {
        bondIPInfo.isStaticIPSet = static
        bondIPInfoLiveData.value = bondIPInfo
    }

    private fun onBondShadowUpdated(shadow: BondShadow) {
        // A missing wifiStation or ethernet section gives DHCP mode with null address, gateway and
        // netmask.
        when (connectionType) {
            BondConnectionType.WIFI -> {
                val wifiStation = shadow.wifiStation
                bondIPInfo = BondIPInfo(connectionType, wifiStation?.isStaticIpSet == true, wifiStation?.ipAddress, wifiStation?.gatewayAddress, wifiStation?.netmask)
            }
            BondConnectionType.ETHERNET -> {
                val ethernet = shadow.ethernet
                bondIPInfo = BondIPInfo(connectionType, ethernet?.isStaticIpSet == true, ethernet?.ipAddress, ethernet?.gatewayAddress, ethernet?.netmask)
            }
        }
        // The snapshot is taken after each shadow update, so onBackPressed compares against the
        // values last loaded.
        initialIPInfo = bondIPInfo.copy()
        bondIPInfoLiveData.value = bondIPInfo
    }

    //endregion
}
