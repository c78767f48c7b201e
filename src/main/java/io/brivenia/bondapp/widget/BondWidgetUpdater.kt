/*
 * Keeps one home-screen widget's RemoteViews in step with its stored configuration. requestUpdate
 * checks sign-in and loads the configuration. A config that is unverified for the current account
 * is checked against the backend's bonds or cloud devices, then saved. Last, the device name, home
 * name and rows of control buttons are rendered. requestSendAction shows a progress bar and hands
 * the command to a background worker, and the public showFeedback flashes a coloured overlay for
 * two seconds before running requestUpdate again. Every view change mutates one shared RemoteViews
 * that refreshAppWidget pushes whole, and measureWidget must set width before refreshControls
 * sizes the rows.
 */
package io.brivenia.bondapp.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondapp.shared.helpers.HomesHelper
import io.brivenia.bondapp.shared.pokos.WidgetCommand
import io.brivenia.bondapp.widget.workers.CommandWidgetWorker
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.RemoteControlData
import brivenia.io.bondcommons.dataclasses.WidgetConfiguration
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondsdk.BondSDK

/**
 * A null appWidgetManager turns every refreshAppWidget call into a no-op and makes the row math
 * fall back to its defaults, so views are built but never shown.
 */
class BondWidgetUpdater(
    private val context: Context,
    private val appWidgetManager: AppWidgetManager?,
    private val appWidgetId: Int,
) {
    /**
     * Created once and only mutated, so changes pile up across calls; an error container stays
     * visible until hideError resets it on the next requestUpdate.
     */
    private var remoteViews = RemoteViews(context.packageName, R.layout.bond_widget)

    private val compositeDisposable = CompositeDisposable()

    /**
     * Filled by measureWidget from the widget options (dp values, 0 when the key is absent, null
     * with no options). Only width feeds the row calculations.
     */
    private var width: Int? = null
    private var height: Int? = null

    /**
     * hideError only edits remoteViews, so the reset becomes visible with whichever push comes
     * next, whether an error view or the rendered controls.
     */
    fun requestUpdate() {
        hideError()

        if (!BondSDK.backend.isUserSignedIn) {
            showUserNotSigned()
            return
        }

        BondSDK.database
            .fetchWidgetConfiguration(appWidgetId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { widgetConfig ->
                    val accountCode = widgetConfig.accountCode
                    // A config with no account code has never been verified, so checkWidget runs.
                    // A code that differs from the signed-in account stops at an error view.
                    if (accountCode != null) {
                        if (accountCode != BondSDK.backend.accountCode) {
                            showIncorrectUserSigned()
                        } else {
                            // A verified config goes straight to rendering if it is a cloud device
                            // or already has a home name. Otherwise fetchEligibleBonds runs, which
                            // fills in homeName as it validates.
                            if (widgetConfig.isCloudDevice || widgetConfig.homeName != null) {
                                refreshWidgetDisplay(widgetConfig)
                            } else {
                                checkWidget(widgetConfig)
                            }
                        }
                    } else {
                        checkWidget(widgetConfig)
                    }
                },
                {
                    // Any failure of the configuration lookup is shown as an unconfigured widget.
                    showWidgetNotConfigured()
                    BondLogger.logError("Widget configuration missing", it)
                }
            ).also { compositeDisposable.add(it) }
    }

    /**
     * The action is checked before sign-in, so a missing action gets red feedback even when signed
     * out.
     */
    fun requestSendAction(remoteControlData: RemoteControlData) {
        val actionCommand = remoteControlData.action
        if (actionCommand == null) {
            showFeedback(false)
            BondLogger.reportError(
                msg = "Widget with no action triggered",
                throwable = LoggerFakeException("Widget with no action triggered")
            )
            return
        }

        if (!BondSDK.backend.isUserSignedIn) {
            showUserNotSigned()
            return
        }

        // Stays visible until showFeedback hides it. The success path only starts the worker and
        // never clears it here.
        showProgress(true)

        BondSDK.database
            .fetchWidgetConfiguration(appWidgetId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { widgetConfig -> sendCommand(widgetConfig, actionCommand, remoteControlData.argument) },
                {
                    // showFeedback(false) calls requestUpdate after two seconds, which repeats the
                    // lookup and, if it fails again, shows the same error.
                    showWidgetNotConfigured()
                    showFeedback(false)
                }
            ).also { compositeDisposable.add(it) }
    }

    /**
     * doOnSubscribe shows the overlay as soon as the chain is subscribed, before the timer starts.
     * Success and error run the same dismissal and refresh, so the widget always returns to its
     * normal view.
     */
    fun showFeedback(success: Boolean) {
        showProgress(false)

        Observable
            .timer(2, TimeUnit.SECONDS)
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showFeedbackView(success)
            }
            .subscribe({
                dismissFeedbackView()
                requestUpdate()
            }, {
                dismissFeedbackView()
                requestUpdate()
            }).also { compositeDisposable.add(it) }
    }

    // <editor-fold desc="REFRESH WIDGET DISPLAY">
    private fun refreshWidgetDisplay(widgetConfig: WidgetConfiguration) {
        BondLogger.logDebug("refreshWidgetDisplay: ${widgetConfig.widgetID}")

        // A null or unrecognised device type is reported, and the GENERIC icon is shown instead.
        val deviceType = widgetConfig.deviceType?.let { DeviceType.from(it) } ?: run {
            BondLogger.reportError(
                msg = "Widget - device type not found when updating the widget",
                throwable = LoggerFakeException("Widget - device type not found when updating the widget")
            )
            DeviceType.GENERIC
        }
        remoteViews.setImageViewResource(R.id.device_type_image_view, deviceType.iconImageResource)
        // A missing name is only reported; the text view keeps whatever it showed before.
        widgetConfig.deviceName?.let { remoteViews.setTextViewText(R.id.device_name_text_view, it) }
            ?: BondLogger.reportError(
                msg = "Widget - device name not found when updating the widget",
                throwable = LoggerFakeException("Widget - device name not found when updating the widget")
            )
        // GONE collapses the home-name row when there is no home, unlike INVISIBLE, which would
        // keep the space.
        widgetConfig.homeName
            ?.let {
                remoteViews.setTextViewText(R.id.home_name_text_view, it)
                remoteViews.setViewVisibility(R.id.home_name_text_view, View.VISIBLE)
            } ?: remoteViews.setViewVisibility(R.id.home_name_text_view, View.GONE)

        // Runs before refreshControls because getMaxControlsPerRow and getRemainingWidthPerRow
        // read the width stored here.
        measureWidget(appWidgetManager?.getAppWidgetOptions(appWidgetId))
        refreshControls(widgetConfig)
    }

    private fun measureWidget(widgetOptions: Bundle?) {
        // Bundle.getInt yields 0 for a missing key. A width of 0 gives (0-2)/66 = 0 in
        // getMaxControlsPerRow, which is then raised to 1 per row.
        width = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxWidth = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        height = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        BondLogger.logDebug("Measure: widget size - width: $width~$maxWidth; height: $height~$maxHeight")
    }

    private fun refreshControls(widgetConfig: WidgetConfiguration) {
        BondLogger.logDebug("Widget - starting refresh controls")

        // Entries that fromRemoteControlData maps to null are dropped, so a config whose data all
        // fails conversion shows the no-controls error.
        val controls: List<RemoteControlCell> =
            widgetConfig.controlsData
                .mapNotNull { data -> RemoteControlCell.fromRemoteControlData(data) }
                .toList()

        if (controls.isEmpty()) {
            showNoControlsFound()
            return
        }

        // Clears rows from an earlier refresh so repeated updates do not stack duplicate rows.
        remoteViews.removeAllViews(R.id.widget_controls_container)

        // Example: width 200 gives 3 per row, so 7 controls split into [3, 3, 1] and the last row
        // gets 2 spacers.
        val maxControlsByRow = getMaxControlsPerRow()
        val chunkedControls = controls.chunked(maxControlsByRow)

        // Every row is filled up with spacers to the size of the first row
        val remainingPaddingForRow = chunkedControls.firstOrNull()?.size ?: 1

        // concat keeps the rows in order, so they are added top to bottom. The widget is pushed
        // once, on completion. On error it is pushed with whatever rows arrived before the
        // failure.
        Single
            .concat(chunkedControls.map { loadControlsRow(it, remainingPaddingForRow) })
            .serialize()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { rowRemoteViews ->
                    remoteViews.addView(R.id.widget_controls_container, rowRemoteViews)
                },
                {
                    refreshAppWidget()
                    BondLogger.reportError("Widget controls loading failed", it)
                },
                {
                    refreshAppWidget()
                }
            ).also { compositeDisposable.add(it) }
    }

    /**
     * Example: width 200 gives (198)/66 = 3, and width 60 gives 0, raised to 1. An unknown width
     * defaults to 3.
     */
    private fun getMaxControlsPerRow(): Int {
        width?.let { w ->
            return ((w - 2) / 66).coerceAtLeast(1)
        } ?: return 3
    }

    /**
     * The width left after whole 66-unit cells. Width 230 gives 228 % 66 = 30, which
     * loadControlsRow halves to 15 and converts to pixels as equal left and right padding. An
     * unknown width gives 0, meaning no padding.
     */
    private fun getRemainingWidthPerRow(maxControlsByRow: Int): Int {
        width?.let { w ->
            return (w - 2) % 66
        } ?: return 0
    }

    private fun loadControlsRow(controls: List<RemoteControlCell>, maxControlsByRow: Int): Single<RemoteViews> {
        // Each row gets its own RemoteViews that is filled and then nested into the main
        // container.
        val rowRemoteViews = RemoteViews(context.packageName, R.layout.bond_widget_row)

        getRemainingWidthPerRow(maxControlsByRow).div(2).dpToPx().toInt()
            .also { padding -> rowRemoteViews.setViewPadding(R.id.widget_row_container, padding, 0, padding, 0) }

        // Only RemoteButton cells produce views. Any other cell type is dropped, and the gap is
        // taken by spacers from the loop below.
        val controlsRemoteViews = controls
            .filterIsInstance<RemoteButton>()
            .map { BondWidgetButtonControl(it, appWidgetId, context).getRemoteView() }
            .toArrayList()

        while (controlsRemoteViews.size < maxControlsByRow) {
            controlsRemoteViews.add(Single.just(RemoteViews(context.packageName, R.layout.bond_widget_button_spacer)))
        }

        // Button views are resolved in order and collected into a list, so children are added in
        // the same left-to-right order as the controls.
        return Single.concat(controlsRemoteViews)
            .serialize()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .toList()
            .map {
                for (view in it) {
                    rowRemoteViews.addView(R.id.widget_row_container, view)
                }
                return@map rowRemoteViews
            }
    }

    // </editor-fold>

    // <editor-fold desc="VIEW UPDATES">
    private fun showProgress(show: Boolean) {
        // The show flag also serves as the indeterminate flag, so while shown the bar animates
        // instead of sitting at 100 of 100.
        remoteViews.setProgressBar(R.id.widget_progress_bar, 100, 100, show)
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
        // progress toggles.
        remoteViews.setViewVisibility(R.id.widget_progress_bar, if (show) View.VISIBLE else View.INVISIBLE)

        refreshAppWidget()
    }

    private fun dismissFeedbackView() {
        remoteViews.setViewVisibility(R.id.widget_feedback_view, View.INVISIBLE)
        refreshAppWidget()
    }

    private fun showFeedbackView(success: Boolean) {
        // Green means success and red means failure. The colour is applied through the reflective
        // setBackgroundColor call that RemoteViews allows.
        val feedbackViewColor = ContextCompat.getColor(
            context,
            if (success) R.color.dark_lime_green else R.color.orangey_red
        )
        remoteViews.setInt(R.id.widget_feedback_view, "setBackgroundColor", feedbackViewColor)
        remoteViews.setViewVisibility(R.id.widget_feedback_view, View.VISIBLE)

        refreshAppWidget()
    }
    // </editor-fold>

    // <editor-fold desc="WIDGETS">
    private fun sendCommand(widgetConfig: WidgetConfiguration, actionCommand: String, argument: Any?) {
        // The command runs in the worker; its outcome is not observed by this instance.
        CommandWidgetWorker.startWorker(context, WidgetCommand(widgetConfig, actionCommand, argument))
    }
    // </editor-fold>

    // <editor-fold desc="ERROR VIEW">
    private fun showWidgetNotConfigured() {
        showError(context.getString(R.string.configuration_not_found))
    }

    private fun showUserNotSigned() {
        showError(context.getString(R.string.you_are_not_signed_in))
    }

    private fun showIncorrectUserSigned() {
        showError(context.getString(R.string.incorrect_user_signed_in))
    }

    private fun showNoControlsFound() {
        showError(context.getString(R.string.no_controls_configured))
    }

    private fun showBondNotFound() {
        showError(context.getString(R.string.device_removed_or_wrong_user))
    }

    private fun showDeviceNotFound() {
        showError(context.getString(R.string.device_removed_or_wrong_user))
    }

    /**
     * Hides the main content and pushes at once, so the error replaces whatever was displayed.
     */
    private fun showError(message: String) {
        remoteViews.setTextViewText(R.id.widget_error_message_text_view, message)
        remoteViews.setViewVisibility(R.id.widget_container, View.GONE)
        remoteViews.setViewVisibility(R.id.widget_error_container, View.VISIBLE)

        refreshAppWidget()
    }

    /**
     * No push here; the caller relies on a later refreshAppWidget to apply this.
     */
    private fun hideError() {
        remoteViews.setViewVisibility(R.id.widget_container, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.widget_error_container, View.GONE)
    }
    // </editor-fold>

    // <editor-fold desc="APP WIDGET MANAGER">
    private fun refreshAppWidget() {
        // Sends the whole accumulated RemoteViews, replacing what the widget showed before.
        appWidgetManager?.updateAppWidget(appWidgetId, remoteViews)
    }
    // </editor-fold>

    // <editor-fold desc="GENERAL VALIDATION">
    private fun checkWidget(widgetConfiguration: WidgetConfiguration) {
        // Cloud-device configs are checked against the bridge's cloud device list; all other
        // configs are checked against the user's homes and bonds.
        if (widgetConfiguration.isCloudDevice) {
            fetchCloudDevices(widgetConfiguration)
        } else {
            fetchEligibleBonds(widgetConfiguration)
        }
    }
    // </editor-fold>

    // <editor-fold desc="CLOUD DEVICES CHECK">
    private fun fetchCloudDevices(widgetConfiguration: WidgetConfiguration) {
        // If the fetch fails, the stored config is rendered as-is without being saved, so the
        // check runs again on the next update.
        val bridgeId = widgetConfiguration.bondID
        BondSDK.backend.fetchCloudDevices(bridgeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ cloudDevices ->
                checkIfCloudDeviceExists(widgetConfiguration, cloudDevices)
            }, {
                refreshWidgetDisplay(widgetConfiguration)
                BondLogger.logError(it)
            })
            .also { compositeDisposable.add(it) }
    }

    /**
     * When the device is found, the current account code is stamped on and saved, so a later
     * requestUpdate renders directly. The save and the rendering run without waiting on each
     * other.
     */
    private fun checkIfCloudDeviceExists(widgetConfiguration: WidgetConfiguration, cloudDevices: HashMap<String, CloudDevice>) {
        val cloudDevice = cloudDevices[widgetConfiguration.deviceID]

        if (cloudDevice != null) {
            widgetConfiguration.accountCode = BondSDK.backend.accountCode
            saveWidgetConfig(widgetConfiguration)
            refreshWidgetDisplay(widgetConfiguration)
        } else {
            showDeviceNotFound()
        }
    }
    // </editor-fold>

    // <editor-fold desc="BOND CHECK">
    private fun fetchEligibleBonds(widgetConfiguration: WidgetConfiguration) {
        // homeName comes from the first home whose bonds include bondID. The merged map lets the
        // same ID from a later home overwrite an earlier one.
        HomesHelper.fetchNonDealerHomesWithBonds()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ homes ->
                homes.firstOrNull { it.bonds.containsKey(widgetConfiguration.bondID) }
                    ?.also { widgetConfiguration.homeName = it.name }

                val allBonds = hashMapOf<String, BondShadow>()
                homes.forEach { allBonds.putAll(it.bonds) }

                checkIfWidgetBondExists(widgetConfiguration, allBonds)
            }, {
                // On failure the config is still rendered, unverified and unsaved, so the next
                // update tries the check again.
                refreshWidgetDisplay(widgetConfiguration)
                BondLogger.logError(it)
            })
            .also { compositeDisposable.add(it) }
    }

    private fun checkIfWidgetBondExists(widgetConfiguration: WidgetConfiguration, bonds: HashMap<String, BondShadow>) {
        bonds[widgetConfiguration.bondID]?.also { bond ->
            checkIfDeviceExists(widgetConfiguration, bond)
        } ?: run {
            showBondNotFound()
        }
    }

    private fun checkIfDeviceExists(widgetConfiguration: WidgetConfiguration, bond: BondShadow) {
        // Both a missing device entry and a null value count as not found.
        if (bond.devices[widgetConfiguration.deviceID] != null) {
            widgetConfiguration.accountCode = BondSDK.backend.accountCode
            saveWidgetConfig(widgetConfiguration)
            refreshWidgetDisplay(widgetConfiguration)
        } else {
            showDeviceNotFound()
        }
    }

    /**
     * A failed save is only reported; the display already refreshed from the in-memory config.
     */
    private fun saveWidgetConfig(widgetConfig: WidgetConfiguration) {
        BondSDK.database.insertOrUpdateWidgetConfiguration(widgetConfig)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                BondLogger.logDebug("Widget updated successfully")
            }, {
                BondLogger.reportError(it)
            })
            .also { compositeDisposable.add(it) }
    }
    // </editor-fold>
}
