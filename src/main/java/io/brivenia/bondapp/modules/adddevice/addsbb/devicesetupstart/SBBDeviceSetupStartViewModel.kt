/*
 * Runs the first screen of adding a BOND device. setupWithIntent reads the flow data from the
 * intent, decides whether the device is a Mate, and publishes a ScreenState for the view.
 * onContinueTapped then checks whether the device is locked, unlocks BLE devices, syncs the shadow
 * and checks for firmware upgrades before routing to the next activity. bondID, flowData and
 * bondShadow are lateinit, so setupWithIntent or setStateForTest must run before any navigation
 * method. bondShadow is also only filled by the Continue pipeline or the test setter, so
 * showTestDeviceScreen relies on one of them having run.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.devicesetupstart

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.firmwareupdate.LocalFirmwareUpdateActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setupinfo.SetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addfirefly.configuredeviceports.ConfigureDevicePortsActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.confirmdevice.ConfirmDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.multideviceresume.SBBMultiDeviceSetupResumeActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.testdevice.TestDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.info.BondSidekickInfoActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.exceptions.BondLockedException
import io.brivenia.bondapp.shared.extensions.logoResource
import io.brivenia.bondapp.shared.extensions.welcomeToMateImageRes
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.BondSetupHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.BondVersion
import brivenia.io.bondcommons.enums.BondBlueColor
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.bondErrorDescription
import brivenia.io.bondcommons.extensions.bondErrors
import brivenia.io.bondsdk.BondSDK
import brivenia.io.bondwifi.WifiHelper

class SBBDeviceSetupStartViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Set once per setupWithIntent call; title may be null for a non-Mate device whose flow data
     * has no brand profile.
     */
    val screenStateLiveData = MutableLiveData<ScreenState>()
    var brandAssetsProfileLiveData = MutableLiveData<EmbeddedBrandAssetsProfile>()
    var showLoadingLiveData = MutableLiveData<Boolean>()
    var deviceAuthenticatedLiveData = MutableLiveData<Boolean>()
    /**
     * Device serial taken from flowData; BondType.fromSerial and AddDeviceType.fromBondID read it
     * to choose every branch below.
     */
    private lateinit var bondID: String
    /**
     * Assigned on the io thread inside onContinueTapped after the shadow sync; reading it before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var bondShadow: BondShadow
    private lateinit var flowData: DeviceAddFlowData
    private var isMate = false

    /**
     * Mate states fill welcomeImageRes and leave cancelButtonText null, while other states fill
     * cancelButtonText and logoResource instead.
     */
    data class ScreenState(val title: String?,
                           val subtitle: String,
                           val nextButtonText: String,
                           val welcomeImageRes: Int? = null,
                           val cancelButtonText: String? = null,
                           val logoResource: Int? = null,
                           val isMate: Boolean = false
    )

    fun setupWithIntent(intent: Intent) {
        val flowDataJsonString = intent.getStringExtra("device_add_flow_data")
        /**
         * A missing extra and a null parse result both take the fallback branch, which signals the
         * screen to close, reports the problem and returns with bondID still unset.
         */
        flowData = flowDataJsonString?.let { DeviceAddFlowData.fromJsonString(it) } ?: let {
            onCleared()
            closeScreenLiveData.value = true
            // Element 0 of a freshly created Throwable's stack trace is this method itself, so its
            // file and line become the report location.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        /**
         * Same close-and-report path as above when the flow data carries no bondID.
         */
        bondID = flowData.bondID ?: let {
            onCleared()
            closeScreenLiveData.value = true
            val element = Throwable().stackTrace[0]
            BondLogger.reportError("BondID is null", LoggerFakeException("BondID is null"), "${element.fileName}:${element.lineNumber}")
            return
        }
        /**
         * fromSerial can yield null for an unknown serial; that compares unequal to MATE, so such
         * devices get the branded screen.
         */
        isMate = BondType.fromSerial(bondID) == BondType.MATE
        if (isMate) { // mate
            val title = app.getString(R.string.welcome_to_mate)
            val subtitle = app.getString(R.string.welcome_to_mate_subtitle)
            val buttonContinueString = app.getString(R.string.button_continue)
            // The Mate welcome image is always the black variant here, not chosen per device.
            val welcomeImageRes = BondBlueColor.BLACK.welcomeToMateImageRes
            screenStateLiveData.value = ScreenState(
                title = title,
                subtitle = subtitle,
                nextButtonText = buttonContinueString,
                welcomeImageRes = welcomeImageRes,
                isMate = true
            )
        } else {
            val brandAssetProfile = flowData.embeddedBrandAssetsProfile
            // Without a brand profile both the title and the logo stay null.
            val title = brandAssetProfile?.displayName
            val subtitle = app.getString(R.string.setup_start_body_text)
            val buttonContinueString = app.getString(R.string.button_continue)
            val cancelButtonString = app.getString(R.string.cancel)
            val logoResource = brandAssetProfile?.logoResource
            screenStateLiveData.value = ScreenState(
                title = title,
                subtitle = subtitle,
                nextButtonText = buttonContinueString,
                cancelButtonText = cancelButtonString,
                logoResource = logoResource,
                isMate = false
            )
        }
    }

    fun showConfirmDeviceScreen(activity: Activity) {
        AnalyticsHelper.logNextTapped()
        val intent = ConfirmDeviceActivity.buildIntent(context = activity, flowData = flowData)
        activity.startActivityForResult(intent, 0)
        // Drops any subscription still held once the next screen has been launched.
        compositeDisposable.clear()
    }

    @VisibleForTesting
    internal fun setStateForTest(bondID: String,
                                 flowData: DeviceAddFlowData,
                                 bondShadow: BondShadow) {
        this.bondID = bondID
        this.flowData = flowData
        this.bondShadow = bondShadow
    }

    fun showTestDeviceScreen(activity: Activity) {
        // Branches are tried in order: Firefly, then multi-device SBB, then sidekick-only, else
        // test device. An SBB shadow with 3 devices resumes multi-device setup, while a non-SBB
        // shadow with 3 devices goes to the test screen.
        val isFirefly = BondType.fromSerial(bondID)?.isFirefly == true
        val isSBB =
            AddDeviceType.fromBondID(bondID) == AddDeviceType.SBB
        val isMultiDevice = isSBB && bondShadow.devices.size > 1
        val isSidekickOnly = bondShadow.devices.isEmpty() && bondShadow.sidekicks.isNotEmpty()
        val intent = when {
            isFirefly -> {
                ConfigureDevicePortsActivity.buildIntent(context = activity,
                    flowData = flowData)
            }
            isMultiDevice -> {
                SBBMultiDeviceSetupResumeActivity.buildIntent(context = activity, flowData = flowData, null)
            }
            isSidekickOnly -> {
                // Only sidekicks on this BOND: continue the setup in keypad mode
                flowData.isKeypadMode = true
                SetupInfoActivity.buildIntent(context = activity, flowData = flowData, null)
            }
            else -> {
                TestDeviceActivity.buildIntent(context = activity, flowData = flowData, null)
            }
        }
        activity.startActivityForResult(intent, 0)
        compositeDisposable.clear()
    }

    fun onContinueTapped(activity: Activity) {
        val isBLE = BondType.fromSerial(bondID)?.isBLE == true
        showLoadingLiveData.value = true
        // Cancels the chain of an earlier tap so that repeated taps never run two checks at once.
        compositeDisposable.clear()
        val disposable = BondSDK.communication
            .isLocked(bondID = bondID)
            .flatMap { isLocked ->
                if (isLocked && isBLE) {
                    BondSDK.communication.unlock(bondID = bondID, pin = null)
                        .map { false } // unlocked without an error
                        .onErrorResumeNext(Maybe.error<Boolean>(BondLockedException()))
                } else if (isLocked) {
                    Maybe.error<Boolean>(BondLockedException())
                } else {
                    Maybe.just(isLocked)
                }
            }
            .toObservable()
            .flatMapSingle { BondHelper.getAndSyncShadow(bondID = bondID) }
            .flatMapSingle { shadow ->
                this.bondShadow = shadow
                // A failed upgrade check is logged and treated as "no update needed", so it never
                // aborts setup.
                BondSetupHelper.checkIfNeedsUpgrade(activity, shadow.version!!, shadow.bondID)
                    .doOnError { BondLogger.logError(it) }
                    .onErrorReturn { false }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ needUpdate ->
                showLoadingLiveData.value = false
                val version = bondShadow.version
                val hasFirmwareTarget = version?.firmwareTarget != null
                /* Only show the Firmware Update screen if BOND has a Firmware Target */
                val needsToUpdate = needUpdate && hasFirmwareTarget
                when {
                    // version is non-null here because hasFirmwareTarget was true.
                    needsToUpdate -> showUpgradeScreen(activity, version!!)
                    isMate -> showAboutYourMate(activity)
                    else -> {
                        showTestDeviceScreen(activity)
                    }
                }
            }, { error ->
                showLoadingLiveData.value = false
                BondLogger.logError(error)
                // A lock that could not be cleared sends the user to confirm the device; every
                // other error only shows a snackbar message.
                when (error) {
                    is BondLockedException -> showConfirmDeviceScreen(activity)
                    else -> {
                        // Mate errors show the BOND error description when the error carries BOND
                        // errors, else a Mate-specific fallback; all other devices get the generic
                        // message.
                        if (BondType.fromSerial(bondID) == BondType.MATE) {
                            snackbarErrorLiveData.value = if (error.bondErrors.isEmpty()) {
                                app.getString(R.string.setup_error_mate_description)
                            } else {
                                error.bondErrorDescription
                            }
                        } else {
                            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        }
                    }
                }
            })
        compositeDisposable.add(disposable)
    }

    fun onCancelSetupTapped(activity: Activity) {
        // Leaves the device's setup network before closing the screen.
        disconnectFromWiFi(activity)
        activity.finish()
    }

    private fun showUpgradeScreen(activity: Activity, version: BondVersion) {
        // True for non-BLE devices and for serials fromSerial cannot map, since null is not true;
        // it is passed as requiresAPConnection.
        val hasInternet = BondType.fromSerial(bondID)?.isBLE != true
        val intent = LocalFirmwareUpdateActivity.buildIntent(
            context = activity,
            flowData = flowData,
            requiresAPConnection = hasInternet,
            version = version)
        activity.startActivityForResult(intent, 0)
    }

    private fun showAboutYourMate(activity: Activity) {
        val intent = BondSidekickInfoActivity.buildIntent(context = activity, flowData = flowData)
        activity.startActivityForResult(intent, 0)
    }

    private fun disconnectFromWiFi(context: Context) {
        // Matches network names starting with "B" then "ond" in any letter case, a space,
        // "Config", a space and word characters.
        WifiHelper.disconnectFromNetworkMatching(context, Regex("^B[oO][nN][dD] Config \\w+"))
    }

}
