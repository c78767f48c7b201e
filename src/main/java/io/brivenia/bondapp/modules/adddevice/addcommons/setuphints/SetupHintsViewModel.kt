/*
 * Reads device-add flow data from the launching intent, builds the hint cards for the device type
 * being added, and routes the start tap to the next setup screen. setupWithIntent must run first:
 * it fills the lateinit flowData and addDeviceType that onStartTapped and the builders read, then
 * publishes cards through setupHintsItemsLiveData. Bridge and Bridge Pro types get one fixed range
 * hint. Other types get ordered hints from the transmitter data, or a single pairing hint.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setuphints

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridge.setupstart.BridgeSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface.BbpConnectionTypeActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.extensions.displayLocation
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondcommons.helpers.FitType

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class SetupHintsViewModel(app: Application) : BaseViewModel(app) {

    private lateinit var flowData: DeviceAddFlowData
    private lateinit var addDeviceType: AddDeviceType
    val setupHintsItemsLiveData = MutableLiveData<List<SetupHintsItem>>()

    // ----------------------------------------------------------------------------------------
    // region [ Public Methods ]
    // ----------------------------------------------------------------------------------------

    fun setupWithIntent(intent: Intent) {
        // The extra holds a JSON string. If the extra is absent or parsing gives null, setup stops
        // here, the screen is asked to close, and addDeviceType stays unset.
        flowData = intent.getStringExtra("device_add_flow_data")?.let { DeviceAddFlowData.fromJsonString(it) } ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("Flow data is null", LoggerFakeException("Flow data is null"))
            return
        }

        // Same early exit as above when the flow data carries no device type, so no hint cards are
        // ever published.
        addDeviceType = flowData.addDeviceType ?: run {
            onCleared()
            closeScreenLiveData.value = true
            BondLogger.reportError("AddDeviceType is null in flow data", LoggerFakeException("AddDeviceType is null in flow data"))
            return
        }

        buildHintsItems(addDeviceType)
    }

    /**
     * Reading the lateinit addDeviceType or flowData throws if setupWithIntent did not reach its
     * end first.
     */
    fun onStartTapped(activity: Activity) {
        // Bridge Pro opens the connection-type choice and Bridge opens bridge setup. Every other
        // type first needs the stored bridge shadow for its display location. All launches use
        // request code 0.
        when (addDeviceType) {
            AddDeviceType.BRIDGE_PRO -> {
                activity.startActivityForResult(
                        BbpConnectionTypeActivity
                                .buildIntent(activity, flowData), 0)
            }
            AddDeviceType.BRIDGE -> {
                activity.startActivityForResult(
                        BridgeSetupStartActivity
                                .buildIntent(activity, flowData), 0)
            }
            else -> {
                // Without a bondID no shadow can be loaded, so the user gets the default error
                // message and no screen opens.
                val bondID = flowData.bondID ?: run {
                    BondLogger.reportError("BondID is null in flow data", LoggerFakeException("BondID is null in flow data"))
                    snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                    return
                }

                // The launch runs only in the success callback, using the loaded shadow's
                // displayLocation. A failure is only logged, so nothing opens.
                loadBondShadowFromDB(bondID, {
                    activity.startActivityForResult(BridgeDeviceSetupInfoActivity.buildIntent(activity,
                            flowData,
                            null,
                            it.displayLocation),
                            0)
                },
                        { BondLogger.reportError(it) })
            }
        }
    }

    // endregion

    // ----------------------------------------------------------------------------------------
    // region [ Private Methods ]
    // ----------------------------------------------------------------------------------------

    private fun buildHintsItems(addDeviceType: AddDeviceType) {

        // Both bridge types share one hint whose image comes from the type's own setupHintImage.
        val setupHintsItems = when (addDeviceType) {
            AddDeviceType.BRIDGE,
            AddDeviceType.BRIDGE_PRO -> {
                listOf(SetupHintsItem(
                        title = app.getString(R.string.optimize_range),
                        description = app.getString(R.string.optimize_range_subtitle),
                        imageSource = ImageSource.DrawableResource(res = addDeviceType.setupHintImage)
                ))
            }
            else -> buildDeviceHintsItems()
        }

        // LiveData.setValue must be called on the main thread.
        setupHintsItemsLiveData.value = setupHintsItems
    }

    private fun buildDeviceHintsItems(): List<SetupHintsItem> {
        // A bondID whose serial maps to BRIDGE_PRO selects the Pro image URLs and the bbp
        // illustration. A null bondID counts as not Pro.
        val isBbpConnection = flowData.bondID?.let { BondType.fromSerial(it) } == BondType.BRIDGE_PRO
        val illustrationHint: Int = if (isBbpConnection) R.drawable.illus_pairing_bbp else R.drawable.illus_pairing_bb

        // Hints show in ascending order, so orders 2 then 1 display as 1, 2. A hint with no URL
        // for the chosen bridge type falls back to the local illustration.
        return flowData.supportedDeviceTransmitter
                ?.setupHintsInfo
                ?.sortedBy { it.order }
                ?.map {
                    val imUrl = if (isBbpConnection) it.bridgeProImageURL else it.bridgeImageURL
                    SetupHintsItem(
                            title = it.title,
                            description = it.instructions,
                            imageSource = imUrl
                                    ?.let { url -> ImageSource.Url(url, fit = FitType.FIT_CENTER) }
                                    ?: run { ImageSource.DrawableResource(res = illustrationHint) }
                    )
                }
                ?: run {
                    // This is reached only when the transmitter or its hint list is null. An empty
                    // list maps to an empty list, which shows no cards.
                    listOf(SetupHintsItem(
                            title = app.getString(R.string.improve_pairing),
                            description = app.getString(R.string.improve_pairing_subtitle),
                            imageSource = ImageSource.DrawableResource(res = illustrationHint)
                    ))
                }
    }

    // endregion
}
