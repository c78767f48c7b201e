package io.brivenia.bondapp.modules.adddevice.addfirefly.ledstripcalibration

import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.FireflyPixelStripConfig
import io.brivenia.bondapp.shared.enums.PixelColorChannel
import io.brivenia.bondapp.shared.enums.toColorOrderString
import io.brivenia.bondapp.shared.livedata.SingleLiveEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

/**
 * Drives the "tap the colour order" dialog for a firefly pixel strip:
 * the user identifies the colour each channel lights up in, one tap per
 * channel, and the derived colour order is then patched onto the port.
 */
class LedStripColorOrderViewModel(
    app: Application
) : BaseViewModel(app) {

    /** Discrete UI event the screen acts on. */
    enum class NavEvent {
        /** Patch persisted or user aborted: return to the parent screen. */
        FINISH_TO_PARENT,

        /** User tapped "Change Led Strip": return to the port
         *  configuration page. */
        FINISH_TO_CONFIGURE_PORTS
    }

    val navEventLiveData = SingleLiveEvent<NavEvent>()

    /**
     * Starts as every channel of the strip and shrinks to the unpicked ones after each tap.
     */
    val availableChannels = MutableLiveData<List<PixelColorChannel>>()
    val selectedChannel = MutableLiveData<PixelColorChannel?>()

    private lateinit var bondID: String
    /** Channels of this strip, in the order the LEDs are lit for each tap. */
    private lateinit var stripConfig: FireflyPixelStripConfig
    /** Channels picked so far. Empty until the first tap. */
    private val recordedTaps = mutableListOf<PixelColorChannel>()

    /** Currently highlighted chip. */
    private var currentSelection: PixelColorChannel? = null

    /** Latched true once the colour order patch succeeds; while set, the
     *  Continue button's tap handler bails so the patch isn't sent twice. */
    private var hasCommittedOrder = false

    /** Colour order derived from the recorded taps plus the current
     *  selection, if that isn't already recorded. */
    fun getDerivedColorOrder(): String {
        val selection = currentSelection
        // Only append the current selection when it isn't already recorded.
        val inferred = if (selection != null && selection !in recordedTaps) {
            selection
        } else {
            null
        }
        // Taps come first in tap order, then the unrecorded selection. Recorded [A, B] with
        // selection C builds from [A, B, C]; with selection B it builds from [A, B].
        return (recordedTaps + listOfNotNull(inferred)).toColorOrderString()
    }

    /**
     * Reads `bond_id` / firefly pixel proto + channels from the activity
     * intent and sets the ViewModel up with them. If the bond ID is
     * missing or the strip config is invalid the screen closes itself
     * and the error is reported.
     */
    fun setupWithIntent(intent: Intent) {
        val bondID = intent.getStringExtra("bond_id") ?: run {
            // Returning here skips setup, so bondID and stripConfig stay uninitialised. Every
            // other member reads them and needs setup to have run first.
            onCleared()
            closeScreenLiveData.value = true
            // Frame 0 is this method, so the report carries the file and line where it was raised.
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "BondID is null for LedStripColorOrder",
                LoggerFakeException("BondID is null for LedStripColorOrder"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        // Missing extras become empty strings, and FireflyPixelStripConfig.from alone decides
        // validity; a null result closes the screen.
        val proto = intent.getStringExtra("firefly_pixel_protocol").orEmpty()
        val channelString = intent.getStringExtra("firefly_pixel_channels").orEmpty()
        val stripConfig = FireflyPixelStripConfig.from(proto, channelString) ?: run {
            onCleared()
            closeScreenLiveData.value = true
            val message =
                "Firefly pixel strip config invalid for LedStripColorOrder: proto=$proto channels=$channelString"
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                message,
                LoggerFakeException(message),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        setup(bondID, stripConfig)
    }

    /**
     * Resets every piece of tap state, so calling setup again starts a fresh run.
     */
    fun setup(bondID: String, stripConfig: FireflyPixelStripConfig) {
        this.bondID = bondID
        this.stripConfig = stripConfig
        recordedTaps.clear()
        currentSelection = null
        hasCommittedOrder = false
        availableChannels.value = stripConfig.channels
        selectedChannel.value = null

        // Reset the strip to its default pixel order, then light the first
        // channel so the user has a visual anchor before tapping.
        resetPixelOrderThenLightFirstChannel()
    }

    /**
     * Tap on one of the chips. Updates the selection immediately.
     */
    fun onChannelSelected(channel: PixelColorChannel) {
        currentSelection = channel
        selectedChannel.value = channel
    }

    /**
     * Continue button. Records the current selection, advances to the
     * next tap (lighting the next channel) until every channel is
     * picked, then patches the port with the finalized order.
     *
     * With no current selection, prompts with a snackbar instead.
     *
     * Re-entry guard: [hasCommittedOrder] short-circuits any
     * subsequent tap once the patch round-trip succeeds.
     */
    fun onContinueTapped() {
        if (hasCommittedOrder) return
        val selection = currentSelection ?: run {
            snackbarErrorLiveData.value = app.getString(R.string.firefly_pixel_pick_a_color)
            return
        }
        // Equal counts only after every channel was recorded and the patch then failed, since a
        // successful patch clears the taps and sets the latch. Continue then retries the patch
        // without recording the selection again.
        val expectedTapCount = recordedTaps.size
        if (expectedTapCount == stripConfig.channels.size) {
            // All channels already recorded: only the patch is left.
            patchColorOrder()
            return
        }
        recordedTaps += selection
        AnalyticsHelper.logFireflyPixelColorOrderStep(
            recordedTaps.size,
            selection.orderLetter.toString()
        )
        if (recordedTaps.size < stripConfig.channels.size) {
            // Offer only the unpicked channels; preselect when just one is
            // left. Then light the channel for the next tap.
            val nextUnpicked = stripConfig.channels.filterNot { it in recordedTaps }
            availableChannels.value = nextUnpicked
            // With one channel left it is preselected, so the last tap needs only Continue.
            val nextPreselect = if (nextUnpicked.size == 1) nextUnpicked.first() else null
            currentSelection = nextPreselect
            selectedChannel.value = nextPreselect
            // The index is the next tap's position, and the check above keeps it below the channel
            // count. With three channels and one tap recorded, this lights channels[1].
            lightChannel(stripConfig.channels[recordedTaps.size])
        } else {
            // All channels picked — patch the port.
            patchColorOrder()
        }
    }

    fun onAbortTapped() {
        // The count is logged before the list is cleared; in the other order it would always be
        // zero.
        AnalyticsHelper.logFireflyPixelColorOrderAborted(recordedTaps.size)
        recordedTaps.clear()
        navEventLiveData.value = NavEvent.FINISH_TO_PARENT
    }

    fun onChangeLedStripTapped() {
        // The count is logged before the list is cleared; in the other order it would always be
        // zero.
        AnalyticsHelper.logFireflyPixelColorOrderAborted(recordedTaps.size)
        recordedTaps.clear()
        navEventLiveData.value = NavEvent.FINISH_TO_CONFIGURE_PORTS
    }

    /**
     * Reset the strip's pixel order to the config's default pixel order,
     * then light the first channel of [FireflyPixelStripConfig.channels]
     * so the user has a visual anchor before their first tap.
     *
     * The patch runs on `Schedulers.io` and observes on
     * `AndroidSchedulers.mainThread`; the channel is lit from `doFinally`
     * so that happens regardless of the patch outcome. Patch errors are
     * only logged.
     */
    private fun resetPixelOrderThenLightFirstChannel() {
        // The default order is patched before the first channel is lit; doFinally runs on the main
        // thread after the patch ends either way.
        compositeDisposable.add(
            BondSDK.communication.patchPort(
                bondID = bondID,
                portID = DEVICE_ID,
                pixelProtocol = stripConfig.proto,
                pixelOrder = stripConfig.defaultPixelOrder
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Light the first channel regardless of patch outcome.
                    lightChannel(stripConfig.channels.first())
                }
                .subscribe(
                    { /* Patch landed; LED is lit by doFinally. */ },
                    { error -> BondLogger.logError(error) }
                )
        )
    }

    /**
     * Light the strip in the channel's colour, taken from
     * [PixelColorChannel.hsv], via the `SET_HSV` action.
     *
     * Errors are only logged, not surfaced to the user.
     */
    private fun lightChannel(channel: PixelColorChannel) {
        // hsv() yields three components, sent as the h, s and v arguments.
        val (h, s, v) = channel.hsv()
        compositeDisposable.add(
            BondSDK.communication.executeAction(
                bondID = bondID,
                deviceId = DEVICE_ID,
                action = DeviceActionType.SET_HSV.value,
                argument = hashMapOf(
                    "h" to h,
                    "s" to s,
                    "v" to v
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {},
                    { error -> BondLogger.logError(error) }
                )
        )
    }

    /**
     * Send the finalized pixel order to the port via `patchPort`,
     * keeping the strip's proto. On success the order is committed and
     * the screen returns to its parent; on error or an empty result a
     * snackbar is shown.
     */
    private fun patchColorOrder() {
        val orderString = getDerivedColorOrder()
        AnalyticsHelper.logFireflyPixelColorOrderContinue(orderString)
        // Cleared in doFinally below.
        baseLoadingLiveData.value = true
        compositeDisposable.add(
            BondSDK.communication.patchPort(
                bondID = bondID,
                portID = DEVICE_ID,
                pixelProtocol = stripConfig.proto,
                pixelOrder = orderString
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs after success, error and empty completion alike, so the loading state
                    // never sticks.
                    baseLoadingLiveData.value = false
                }
                .subscribe(
                    {
                        AnalyticsHelper.logFireflyPixelColorOrderSucceeded(orderString)
                        // Re-entry latch — see the kdoc on [hasCommittedOrder].
                        hasCommittedOrder = true
                        // Taps are dropped once committed; further Continue taps stop at the
                        // latch.
                        recordedTaps.clear()
                        lightChannel(PixelColorChannel.RED)
                        routeAfterPatch()
                    },
                    { error ->
                        BondLogger.logError(error)
                        AnalyticsHelper.logFireflyPixelColorOrderFailed(orderString)
                        snackbarErrorLiveData.value =
                            app.getString(R.string.firefly_pixel_color_order_error)
                    },
                    {
                        // The third callback is the Maybe's onComplete, so an empty result counts
                        // as a failure here.
                        val message = "Unexpected empty Maybe from patchPort (pixelOrder=$orderString)"
                        val element = Throwable().stackTrace[0]
                        BondLogger.reportError(
                            message,
                            LoggerFakeException(message),
                            "${element.fileName}:${element.lineNumber}"
                        )
                        AnalyticsHelper.logFireflyPixelColorOrderFailed(orderString)
                        snackbarErrorLiveData.value =
                            app.getString(R.string.firefly_pixel_color_order_error)
                    }
                )
        )
    }

    /** Returns to the parent screen once the order is committed. */
    private fun routeAfterPatch() {
        navEventLiveData.value = NavEvent.FINISH_TO_PARENT
    }

    private companion object {
        /** Device and port ID the strip is addressed by. */
        const val DEVICE_ID = "1"
        const val PORT_ID = "1"
    }
}
