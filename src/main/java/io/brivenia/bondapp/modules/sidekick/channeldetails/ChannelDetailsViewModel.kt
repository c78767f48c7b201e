/*
 * Holds the state for a screen that shows and edits the name and technology of one channel on a
 * device identified by a bond ID. setupWithIntent must run first. onResume then subscribes to the
 * device shadow and copies that channel's entry into channelTechnology and its LiveData. Name
 * edits and technology picks change that cached object in place, then push it through
 * setChannelInfo. Because channelTechnology is lateinit, the edit methods throw if they run before
 * the first shadow emission has set it.
 */
package io.brivenia.bondapp.modules.sidekick.channeldetails

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.devicetransmitterlist.DeviceTransmitterListActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.helpers.BondHelper
import io.brivenia.bondapp.shared.pokos.ChannelTechnology
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK
import io.brivenia.bondapp.shared.constants.RequestCodes

class ChannelDetailsViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var bondID: String
    /**
     * A value of -1 means no channel; setupWithIntent only stores values of 0 or above.
     */
    private var channel: Int = -1

    private lateinit var channelTechnology: ChannelTechnology

    private var observerDisposable: Disposable? = null
    /**
     * Only the first subscription asks getAndObserveShadow to sync first. It turns false on the
     * first emission, so later onResume calls skip the sync.
     */
    private var firstLoad: Boolean = true

    // region LiveData
    val channelTechnologyLiveData = MutableLiveData<ChannelTechnology>()
    // endregion

    // region Intent
    fun setupWithIntent(intent: Intent) {
        // If the "bond_id" extra is missing, the screen is closed, an error is reported and the
        // method returns early, so the channel is never read.
        bondID = intent.getStringExtra("bond_id")
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("BondID is NULL!", LoggerFakeException("BondID is NULL!"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
                return
            }

        // An absent extra defaults to -1, and takeIf turns any negative value into null. For
        // example, 3 is kept, while -1 closes the screen like a missing bond ID.
        channel = intent.getIntExtra("channel", -1)
            .takeIf { it >= 0 }
            ?: run {
                onCleared()
                closeScreenLiveData.value = true
                BondLogger.reportError("Channel is invalid!", LoggerFakeException("Channel is invalid!"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
                return
            }
    }
    // endregion

    // region Activity Lifecycle
    fun onResume() = observeChannelInfo()
    fun onPause() {
        // Updates stop while the screen is paused. The next onResume builds a fresh subscription.
        observerDisposable?.dispose()
    }
    // endregion

    // region View Intents
    fun onNameChanged(newName: String) {
        when {
            // Letters, digits and spaces only, 0 to 20 characters. "Living Room 2" passes, "Fan_1"
            // fails on the underscore, and an empty name passes.
            isValidMateChannelName(newName).not() -> snackbarErrorLiveData.value = app.getString(R.string.channel_name_error_message)
            else -> {
                channelTechnology.channelName = newName
                updateChannelInfo()
            }
        }
    }
    fun onTechnologyTapped(activity: Activity) {
        // Disposes any pending setChannelInfo request added by updateChannelInfo, so its callbacks
        // do not run after leaving for the picker.
        compositeDisposable.clear()
        activity.startActivityForResult(
            DeviceTransmitterListActivity.buildIntent(
                activity,
                DeviceAddFlowData(bondID),
                returnResult = true
            ),
            RequestCodes.SELECT_TECHNOLOGY
        )
    }
    fun onTechnologySelected(technology: SupportedDeviceTransmitter) {
        channelTechnology.technology = technology
        updateChannelInfo()
    }
    // endregion

    // region Private
    private fun isValidMateChannelName(name: String) = name.matches("^[a-zA-Z0-9 ]{0,20}$".toRegex())

    private fun observeChannelInfo() {
        // Disposing the previous subscription keeps repeated onResume calls from stacking
        // observers.
        observerDisposable?.dispose()
        observerDisposable = BondHelper
            .getAndObserveShadow(bondID, syncFirst = firstLoad)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ shadow ->
                firstLoad = false
                // Shadow channels are keyed by the channel number as a string, so channel 2 is
                // looked up under "2". A missing entry reports an error and shows a snackbar.
                shadow.channels?.get(channel.toString())?.let {
                    ChannelTechnology.from(channel.toString(), it).let {
                        // This instance is the one that onNameChanged and onTechnologySelected
                        // later change.
                        channelTechnology = it
                        channelTechnologyLiveData.value = it
                    }
                } ?: run {
                    BondLogger.reportError("Channel info not found for bondID: $bondID, channel: $channel", LoggerFakeException("Channel info not found for bondID: $bondID, channel: $channel"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
            }) { error ->
                BondLogger.reportError("Failed to get channel info for bondID: $bondID, channel: $channel", error)
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
            }
    }

    /**
     * The channel name is sent as both name and label. Type, template and properties come from the
     * selected technology and are null when none is set. Loading is cleared in doFinally on both
     * success and error.
     */
    private fun updateChannelInfo() {
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.communication
                .setChannelInfo(
                    bondID = bondID,
                    channel = channel,
                    name = channelTechnology.channelName,
                    label = channelTechnology.channelName,
                    type = channelTechnology.technology?.deviceType,
                    template = channelTechnology.technology?.deviceParams?.template,
                    properties = channelTechnology.technology?.deviceParams?.properties,
                    null,
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { baseLoadingLiveData.value = false }
                .subscribe({ isUpdated ->
                    when {
                        // The change was already made on channelTechnology before the request. A
                        // false result only reports an error and a snackbar, and leaves the
                        // in-memory values as they are.
                        isUpdated -> channelTechnologyLiveData.value = channelTechnology
                        else -> {
                            BondLogger.reportError("Failed to update channel technology for bondID: $bondID, channel: $channel", LoggerFakeException("Failed to update channel technology for bondID: $bondID, channel: $channel"), Throwable().stackTrace[0].let { "${it.fileName}:${it.lineNumber}" })
                            snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                        }
                    }
                }) { error ->
                    BondLogger.reportError(error)
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                }
        )
    }
    // endregion
}
