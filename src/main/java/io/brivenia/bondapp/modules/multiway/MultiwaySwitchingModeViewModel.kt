/*
 * Runs a device's conversion between keypad mode and switch mode, then reports through
 * modeChangeResultLiveData whether the device now shows the new mode. setup reads the device ID
 * and target mode from the intent and starts one of two Rx chains that send the change, reboot the
 * device and fetch the bond records again to check the outcome. The screen observes the result and
 * hands it back to onModeChangeResult, which opens a success or error screen. On success,
 * onModeChanged then sets a result code by mode and finishes the activity. Both lateinit fields
 * must be set by setup before either listener runs.
 */
package io.brivenia.bondapp.modules.multiway

import android.app.Activity
import android.app.Application
import android.content.Intent
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.success.SuccessActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.helpers.WidgetHelper
import io.brivenia.bondapp.shared.livedata.SingleLiveEvent
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class MultiwaySwitchingModeViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Also marks whether setup has already run, because setup returns at once when it is set.
     */
    private lateinit var deviceID: String
    /**
     * Read again by onModeChanged, so calling that listener before setup has set this field throws
     * on the uninitialized property.
     */
    private lateinit var multiwayMode: MultiwayMode

    /**
     * True when the conversion took effect, false when it failed. The screen shown then acts on it,
     * which after a rotation is not the one that started the conversion.
     */
    val modeChangeResultLiveData = SingleLiveEvent<Boolean>()

    /**
     * Both extras must be present. Otherwise an error is reported and setup returns before any
     * conversion starts. The mode extra also picks which conversion runs immediately. A recreated
     * screen gets this same view model back, whose conversion is already under way.
     */
    fun setup(intent: Intent) {
        // A second call, as after rotation, starts no second conversion. This also holds when an
        // earlier call stored the ID and then returned because the mode was missing.
        if (this::deviceID.isInitialized) return
        intent.getStringExtra("device_id").run {
            if (this != null) deviceID = this else {
                // Reported location is the call site as "file:line"
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "bondID is null onCreate!!",
                    LoggerFakeException("bondID is null onCreate!!"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }
        }

        // A missing extra and a string that fromString turns into null are both handled as a
        // missing mode.
        intent.getStringExtra("multiway_mode")?.let { MultiwayMode.fromString(it) }.run {
            if (this != null) multiwayMode = this else {
                val element = Throwable().stackTrace[0]
                BondLogger.reportError(
                    "newMode is null onCreate!!",
                    LoggerFakeException("newMode is null onCreate!!"),
                    "${element.fileName}:${element.lineNumber}"
                )
                return
            }
        }

        // Any mode other than KEYPAD runs the switch conversion.
        if (multiwayMode == MultiwayMode.KEYPAD) {
            onConvertToKeypadModeSelected()
        } else {
            onConvertToSwitchModeSelected()
        }
    }

    // <editor-fold desc="Listeners">

    fun onModeChanged(activity: Activity) {
        // The success paths set their result codes through here too: 8252 for keypad and 8251 for
        // switch.
        if (multiwayMode == MultiwayMode.KEYPAD) {
            // The result code depends only on the stored mode, so the caller reads keypad and
            // switch outcomes apart.
            activity.setResult(ResultCodes.DEVICE_DELETED)
        } else {
            activity.setResult(ResultCodes.SIDEKICK_DELETED)
        }
        activity.finish()
    }

    /**
     * On success, the success screen is started before this activity finishes. On failure, only
     * the error screen opens and this activity stays open.
     */
    fun onModeChangeResult(isSuccess: Boolean, activity: Activity) {
        if (isSuccess) {
            showSuccessScreen(activity)
            onModeChanged(activity)
        } else {
            onChangeModeError(activity)
        }
    }
    // </editor-fold>

    private fun onConvertToKeypadModeSelected() {

        // Unlike the switch path, a failure here is not swallowed and goes straight to the error
        // handler below.
        val convertToKeypadMode = BondSDK.communication.setKeypadMode(deviceID, true)

        // The reboot is given one second, and a timeout or error is turned into true, so the chain
        // still goes on to check the device.
        val setKeypadModeAndReboot: Maybe<Boolean> =
            convertToKeypadMode.flatMapMaybe {
                BondSDK.communication.reboot(deviceID)
                    .timeout(1, TimeUnit.SECONDS)
                    .onErrorResumeNext(Maybe.just(true))
            }

        // The bond is fetched again so the outcome is judged by the device's reported state, not
        // by the calls succeeding.
        val getBondWithNewMode = setKeypadModeAndReboot.flatMap {
            BondHelper.getBondsByID(listOf(deviceID))
        }

        val disposable = getBondWithNewMode.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bondsList ->

                val bond = bondsList.first { it.bondID == deviceID }

                // A null panel counts as failure, the same as keypadMode being false.
                if (bond.panel?.keypadMode == true) {
                    AnalyticsHelper.logChangeKeypadMode(
                        successful = true,
                        newValue = true,
                        bondID = deviceID
                    )
                    // Widgets are refreshed only when the new mode is confirmed.
                    WidgetHelper.updateAllWidgets(app)
                    modeChangeResultLiveData.value = true
                } else {
                    AnalyticsHelper.logChangeKeypadMode(
                        successful = false,
                        newValue = true,
                        bondID = deviceID
                    )
                    modeChangeResultLiveData.value = false
                }
            }, {
                // Any error left in the chain, from setting the mode or fetching the bond, is
                // logged and reported as failure.
                AnalyticsHelper.logChangeKeypadMode(
                    successful = false,
                    newValue = true,
                    bondID = deviceID
                )
                modeChangeResultLiveData.value = false
            })

        // Kept with the view model's other subscriptions, so the chain's lifetime is tied to the
        // view model and not to the activity.
        compositeDisposable.add(disposable)
    }

    private fun onConvertToSwitchModeSelected() {

        // When the sidekick is shared by several bonds, it is unlinked from deviceID first, and
        // every bond ID involved is kept for the final check.
        val removeShadow =
            BondHelper.getCachedSidekickShadow(deviceID).flatMapMaybe { sidekick ->

                val removedShadows = if (sidekick.bondShadows.size > 1) {
                    // The IDs are taken before the removal, so they still include deviceID. With
                    // shadows A and B and deviceID A, ids is [A, B], and both bonds are fetched
                    // later.
                    val ids: List<String> = sidekick.bondShadows.map { it.bondID }
                    // The sidekick is changed before it is sent, so removeSidekickShadow receives
                    // the updated list.
                    sidekick.removeBondShadow(deviceID)

                    // A send error becomes true, so the chain still continues with the collected
                    // IDs.
                    BondSDK.communication.removeSidekickShadow(sidekick)
                        .onErrorResumeNext(Maybe.just(true))
                        .map { ids }
                } else {
                    // With one shadow or none, only deviceID is checked later.
                    Maybe.just(listOf(deviceID))
                }

                removedShadows
            }

        // Errors from setting the mode are swallowed as well, so only the final check decides the
        // outcome.
        val alsoSetKeypadMode = removeShadow.flatMapSingle { bondsIDs ->
            BondSDK.communication.setKeypadMode(deviceID, false)
                .onErrorResumeNext(Single.just(true))
                .map { bondsIDs }

        }

        val alsoReboot = alsoSetKeypadMode.flatMapMaybe { bondsIDs ->

            BondSDK.communication.reboot(deviceID)
                .timeout(1, TimeUnit.SECONDS)
                .onErrorResumeNext(Maybe.just(true))
                .map { bondsIDs }
        }

        // Fetches every bond collected above, so the check can see whether any of them still holds
        // the sidekick.
        val newModeChange = alsoReboot.flatMapMaybe { bondsIDs ->
            BondHelper.getBondsByID(bondsIDs)
        }

        val disposable = newModeChange.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bonds ->

                val relevantBond = bonds.firstOrNull {
                    // Success is judged by absence. If bond B still lists sidekick A among its
                    // sidekicks, the conversion counts as failed.
                    it.sidekicks.containsKey(deviceID)
                }

                if (relevantBond != null) {
                    AnalyticsHelper.logChangeKeypadMode(
                        successful = false,
                        newValue = false,
                        bondID = deviceID
                    )
                    modeChangeResultLiveData.value = false
                } else {
                    AnalyticsHelper.logChangeKeypadMode(
                        successful = true,
                        newValue = false,
                        bondID = deviceID
                    )

                    modeChangeResultLiveData.value = true
                }

            }, {
                // Of the two conversions' error handlers, only this one clears the base loading
                // flag.
                baseLoadingLiveData.value = false
                AnalyticsHelper.logChangeKeypadMode(
                    successful = false,
                    newValue = false,
                    bondID = deviceID
                )
                modeChangeResultLiveData.value = false
            })

        compositeDisposable.add(disposable)
    }

    /**
     * Opened with request code 0 and isSuccess false, so the failure screen's result goes back
     * under that code.
     */
    private fun onChangeModeError(activity: Activity) {
        activity.startActivityForResult(
            SuccessActivity.buildIntent(
                activity,
                screenTitle = app.getString(R.string.change_mode_error),
                title = app.getString(R.string.change_mode_error),
                description = app.getString(R.string.change_mode_error_message),
                isSuccess = false,
                screen = Screens.MODE_CHANGE_FAILURE,
                buttonTitle = app.getString(R.string.go_to_dashboard)
            ),
            0
        )
    }

    /**
     * Opened with RequestCodes.MULTIWAY so the result of the success screen can be told apart from
     * that of the error screen.
     */
    private fun showSuccessScreen(activity: Activity) {
        activity.startActivityForResult(
            SuccessActivity.buildIntent(
                activity,
                screenTitle = app.getString(R.string.mode_changed),
                title = app.getString(R.string.mode_changed),
                description = app.getString(R.string.the_update_was_successfully_done),
                screen = Screens.MODE_CHANGE_SUCCESS,
                buttonTitle = app.getString(R.string.go_to_dashboard)
            ),
            RequestCodes.MULTIWAY
        )
    }
}
