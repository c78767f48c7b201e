/*
 * Backs a screen that edits a device's DNS settings for one connection type, Wi-Fi or Ethernet.
 * setupWithIntent reads the bond id and connection type from the intent, then loads the device
 * shadow. From the shadow it builds an editable BondDNSInfo and a snapshot of it. The UI callbacks
 * change the editable object and republish it through bondDNSInfoLiveData. onSaveClicked checks
 * the addresses and sends them through the matching BondSDK call, and onBackPressed compares
 * against the snapshot. The other callbacks read lateinit fields, so they need the shadow load to
 * have finished first.
 */
package io.brivenia.bondapp.modules.network.changedns

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.BondConnectionType
import io.brivenia.bondapp.shared.extensions.isValidIPAddress
import io.brivenia.bondapp.shared.pokos.BondDNSInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class ChangeDNSViewModel(
  app: Application
) : BaseViewModel(app) {

  /**
   * The same mutable instance is posted again after each edit, so observers always receive one
   * shared object.
   */
  var bondDNSInfoLiveData: MutableLiveData<BondDNSInfo> = MutableLiveData()

  private lateinit var connectionType: BondConnectionType
  private lateinit var bondDNSInfo: BondDNSInfo
  /**
   * Snapshot taken when the shadow loads. It is compared with bondDNSInfo by value to tell whether
   * the user has unsaved changes.
   */
  private lateinit var initialDNSInfo: BondDNSInfo
  private lateinit var bondID: String
  private lateinit var bondShadow: BondShadow

  //----------------------------------------------------------------------------------------------
  fun setupWithIntent(intent: Intent?) {

    // A missing bond id is reported and closes the screen. The early return leaves the connection
    // type and shadow unset.
    bondID = intent?.getStringExtra("bond_id") ?: run {
      val error = "BondID is NULL!"
      // The first stack frame of a fresh Throwable is this method, so the tag gives the file and
      // line where the error was found.
      val ex = Throwable().stackTrace[0]
      BondLogger.reportError(
        error,
        LoggerFakeException(error),
        "${ex.fileName}:${ex.lineNumber}"
      )
      closeScreenLiveData.value = true
      return
    }

    // The typed getSerializableExtra overload is only available from API 33
    connectionType = (if (Build.VERSION.SDK_INT >= 33) {
      intent.getSerializableExtra("connection_type", BondConnectionType::class.java)
    } else {
      intent.getSerializableExtra("connection_type") as? BondConnectionType
    }) ?: run {
      val error = "ConnectionType is NULL!"
      val ex = Throwable().stackTrace[0]
      BondLogger.reportError(
        error,
        throwable = LoggerFakeException(error),
        tag = "${ex.fileName}:${ex.lineNumber}"
      )
      closeScreenLiveData.value = true
      return
    }

    // bondShadow and the editable DNS info are only set in onDone. If loading fails, pending work
    // is disposed before the screen closes.
    loadBondShadowFromDB(
      bondID,
      onDone = {
        bondShadow = it
        onBondShadowUpdated(it)
      },
      onError = {
        onCleared()
        closeScreenLiveData.value = true
        BondLogger.reportError("BondShadow is NULL!", it)
      }
    )
  }

  //----------------------------------------------------------------------------------------------
  fun onPause() {
    // Cancels subscriptions added so far, such as a save in progress, so their result callbacks
    // don't run while the screen is paused.
    compositeDisposable.clear()
  }

  //----------------------------------------------------------------------------------------------
  fun onBackPressed() {
    // Comparison is by field values. For example, switching to manual and back to automatic with
    // the same addresses counts as no change and closes directly.
    if (initialDNSInfo == bondDNSInfo) {
      this.closeScreenLiveData.value = true
      return
    }
    this.leaveWithPendingChangesLiveData.value = true
  }

  //----------------------------------------------------------------------------------------------
  fun onAutomaticSelected() {
    setManualDNS(false)
  }

  //----------------------------------------------------------------------------------------------
  fun onManualSelected() {
    setManualDNS(true)
  }

  //----------------------------------------------------------------------------------------------
  fun onPrimaryDNSSet(dns: String?) {
    bondDNSInfo.primaryDNS = dns
    bondDNSInfoLiveData.value = bondDNSInfo
  }

  //----------------------------------------------------------------------------------------------
  fun onSecondaryDNSSet(secondaryDNS: String?) {
    bondDNSInfo.secondaryDNS = secondaryDNS
    bondDNSInfoLiveData.value = bondDNSInfo
  }

  //----------------------------------------------------------------------------------------------
  fun onSaveClicked(context: Context) {
    if (bondDNSInfo.isManualDNSSet) {
      // The primary address is required in manual mode: a null value fails this check as well as
      // an invalid one.
      if (bondDNSInfo.primaryDNS?.isValidIPAddress() != true) {
        this.baseDialogMessageLiveData.value =
          context.getString(R.string.invalid_manual_dns_fields)
        return
      }

      // An unset secondary address is left out of the request, so only one that is set must be
      // valid.
      if (bondDNSInfo.secondaryDNS?.isValidIPAddress() == false) {
        this.baseDialogMessageLiveData.value =
          context.getString(R.string.invalid_manual_dns_fields)
        return
      }
    }

    // Create and subscribe network call
    val callable = when (bondDNSInfo.connectionType) {

      BondConnectionType.WIFI -> {
        BondSDK.communication.setWifiDNSInfo(
          bondID,
          bondDNSInfo.isManualDNSSet,
          bondDNSInfo.primaryDNS,
          bondDNSInfo.secondaryDNS
        )
      }

      BondConnectionType.ETHERNET -> {
        BondSDK.communication.setEthernetDNSInfo(
          bondID,
          bondDNSInfo.isManualDNSSet,
          bondDNSInfo.primaryDNS,
          bondDNSInfo.secondaryDNS
        )
      }

      else -> {
        // Any other connection type returns without sending a request or showing a message.
        return
      }
    }

    // The loading flag is cleared in both the success and error callbacks, so the spinner never
    // stays on after the call ends.
    this.baseLoadingLiveData.value = true
    callable
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        {
          this.baseLoadingLiveData.value = false
          this.closeScreenLiveData.value = true
        },
        {
          this.baseLoadingLiveData.value = false
          this.snackbarErrorLiveData.value = context.getString(
            R.string.error_communicating_with_device
          )
          BondLogger.logError(throwable = it)
        }
      )
      .let {
        compositeDisposable.add(it)
      }
  }

  //----------------------------------------------------------------------------------------------
  private fun onBondShadowUpdated(bondShadow: BondShadow) {
    when (connectionType) {
      BondConnectionType.WIFI -> {
        // If the shadow has no Wi-Fi station section, the screen starts in automatic mode with no
        // addresses.
        bondShadow.wifiStation.let {
          bondDNSInfo = BondDNSInfo(
            connectionType = connectionType,
            isManualDNSSet = it?.isDnsSet ?: false,
            primaryDNS = it?.dnsAddress,
            secondaryDNS = it?.dnsAltAddress,
          )
        }
      }

      BondConnectionType.ETHERNET -> {
        bondShadow.ethernet.let {
          bondDNSInfo = BondDNSInfo(
            connectionType = connectionType,
            isManualDNSSet = it?.isDnsSet ?: false,
            primaryDNS = it?.dnsAddress,
            secondaryDNS = it?.dnsAltAddress,
          )
        }
      }
    }

    // Takes a copy so that later edits to bondDNSInfo don't change the snapshot used by
    // onBackPressed.
    initialDNSInfo = bondDNSInfo.copy()
    bondDNSInfoLiveData.value = bondDNSInfo
  }

  //----------------------------------------------------------------------------------------------
  private fun setManualDNS(isManual: Boolean) {
    // Only the mode changes. The addresses are kept, so switching back to manual shows them again.
    bondDNSInfo.isManualDNSSet = isManual
    bondDNSInfoLiveData.value = bondDNSInfo
  }
//------------------------------------------------------------------------------------------------
}
