/*
 * Builds the list of things a user can add and starts the matching setup screen for the option
 * picked. setupWithIntent must run first: it reads the flow data and the show_only_bridge flag
 * from the intent, then loads the bond shadow when a bond ID is present and builds the cards from
 * it. The cards are published through addTypeCardsLiveData. Each selection writes its choices into
 * the shared flowData object and launches the next activity with request code 0. Fields set by an
 * earlier selection stay on flowData unless a later one overwrites them.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.addtypeselection

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.adddevice.addbridge.setupstart.BridgeSetupStartActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.choosebond.AddChooseBondActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.SearchingForDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.setuphints.SetupHintsActivity
import io.brivenia.bondapp.modules.adddevice.addsbb.checksmartdevice.CheckSmartDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addsidekick.link.LinkSidekickActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.commons.lists.devices.enums.BondSupportError
import io.brivenia.bondapp.shared.analytics.RecordingSessionManager
import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.helpers.DeepLinkHelper
import io.brivenia.bondapp.shared.helpers.QRCodeHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickType

class AddTypeSelectionViewModel(app: Application) : AddDeviceViewModel(app) {

    /**
     * Assigned only in setupWithIntent, so calling onItemSelected or onScanQrCodeRequested before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var flowData: DeviceAddFlowData
    /**
     * When true, loadItems builds neither the devices card nor the accessories card.
     */
    private var showOnlyBridge: Boolean = false

    val addTypeCardsLiveData = MutableLiveData<List<AddTypeCard>>()

    fun setupWithIntent(intent: Intent?, activity: AddDeviceActivity) {
        intent?.run {
            // The current value is the default, so a missing extra keeps false.
            showOnlyBridge = getBooleanExtra("show_only_bridge", showOnlyBridge)
        }
        // A null intent or a missing extra yields an empty DeviceAddFlowData.
        flowData = intent?.getStringExtra("device_add_flow_data")?.run {
            DeviceAddFlowData.fromJsonString(this)
        } ?: DeviceAddFlowData()

        baseBondID = flowData.bondID
        // With a bond ID, the cards are built only after the DB lookup. On failure they are built
        // as if no bridge existed, so the Bridges card shows and no item carries an error. Without
        // a bond ID they are built at once.
        flowData.bondID?.let { bondID ->
            loadBondShadowFromDB(bondID, {
                loadItems(it)
            }, {
                loadItems(null)
                BondLogger.logError(it)
            })
        } ?: loadItems(null)
    }

    fun onScanQrCodeRequested(activity: BaseActivity) {
        QRCodeHelper.scanQrCode(
            activity,
            {
                // The scan is routed with openUnsupported false and the current bond ID. A null
                // intent means the code was not recognised, which yields the invalid-QR snackbar.
                val intent = DeepLinkHelper.handleUniversalLink(
                    activity,
                    it,
                    openUnsupported = false,
                    flowData.bondID
                )
                if (intent != null) {
                    activity.startActivityForResult(intent, 0)
                } else {
                    snackbarErrorLiveData.value =
                        app.getString(R.string.invalid_qr_code)
                }
            },
            {
                snackbarErrorLiveData.value = app.getString(R.string.default_error_message)
                BondLogger.logError(it)
            }
        )
    }

    fun onItemSelected(itemType: AddTypeItemType, activity: Activity) {
        RecordingSessionManager.clear()
        // SMART_PLUG and FIREFLY share the same search flow, and SIDEKICK and KEYPAD share the
        // shades-sidekick flow.
        when (itemType) {
            AddTypeItemType.BRIDGE_PRO -> goToAddBondBridgePro(activity)
            AddTypeItemType.BRIDGE -> goToAddBondBridge(activity)
            AddTypeItemType.TRANSFORMER -> goToAddTransformer(activity)
            AddTypeItemType.SMART_PLUG -> goToSearchForDevice(activity)
            AddTypeItemType.FIREFLY -> goToSearchForDevice(activity)
            AddTypeItemType.LIGHT -> goToCheckSmartDevice(activity, DeviceType.LIGHT)
            AddTypeItemType.CEILING_FAN -> goToCheckSmartDevice(activity, DeviceType.CEILING_FAN)
            AddTypeItemType.FIREPLACES_AND_HEATERS -> goToCheckSmartDevice(activity, DeviceType.FIREPLACE)
            AddTypeItemType.SHADES_AND_RELATED -> goToChooseBond(activity, AddDeviceType.REMOTE, DeviceType.SHADES)
            AddTypeItemType.GENERIC_DEVICE -> goToChooseBond(activity, AddDeviceType.REMOTE, DeviceType.GENERIC)
            AddTypeItemType.SIDEKICK, AddTypeItemType.KEYPAD -> goToChooseBond(activity, AddDeviceType.SIDEKICK, sidekickType = SidekickType.SHADES)
            AddTypeItemType.WEATHER_SENSOR -> goToChooseBond(activity, AddDeviceType.SIDEKICK, sidekickType = SidekickType.WEATHER_SENSOR)
            AddTypeItemType.MATE -> goToMateLink(activity)
        }
    }

    private fun loadItems(bondShadow: BondShadow?) {
        val cards = mutableListOf<AddTypeCard>()

        // The bridge type is derived from the serial held in the shadow's bondID.
        val baseBondType = bondShadow?.let { BondType.fromSerial(it.bondID) }
        // Sidekicks are only supported by a Bridge Pro that reports support for them
        val sidekickError = when {
            bondShadow == null -> null
            (baseBondType != BondType.BRIDGE_PRO
                    || baseBondType == BondType.BRIDGE_PRO && !bondShadow.supportsBondSidekicks) -> BondSupportError.NOT_SUPPORTED
            else -> null
        }

        // The sidekick error takes precedence. FIRMWARE_UPDATE_REQUIRED can only appear for a
        // Bridge Pro that supports sidekicks but not the weather sensor.
        val sensorError = when {
            bondShadow == null -> null
            sidekickError != null -> sidekickError
            !bondShadow.supportsWeatherSensor -> BondSupportError.FIRMWARE_UPDATE_REQUIRED
            else -> null
        }

        // The Bridges card appears only when no shadow was loaded, meaning no bond ID was given or
        // the lookup failed.
        if (bondShadow == null) {
            cards.add(
                AddTypeCard(
                    R.string.bridges,
                    listOf(
                        AddTypeCardItem(AddTypeItemType.BRIDGE_PRO, 2),
                        AddTypeCardItem(AddTypeItemType.BRIDGE, 2),
                        AddTypeCardItem(AddTypeItemType.TRANSFORMER, 2),
                    )
                ),
            )
        }

        if (!showOnlyBridge) {
            // The second argument of each item is the span that the view holder hands to
            // ExpandableCardItem.
            cards.add(
                AddTypeCard(
                    R.string.devices,
                    listOf(
                        AddTypeCardItem(AddTypeItemType.SHADES_AND_RELATED, 6),
                        AddTypeCardItem(AddTypeItemType.CEILING_FAN, 3),
                        AddTypeCardItem(AddTypeItemType.LIGHT, 3),
                        AddTypeCardItem(AddTypeItemType.FIREPLACES_AND_HEATERS, 6),
                        AddTypeCardItem(AddTypeItemType.GENERIC_DEVICE, 3),
                        AddTypeCardItem(AddTypeItemType.SMART_PLUG, 3),
                    )
                )
            )

            // Mate and Firefly never carry a support error, so they stay selectable even when
            // sidekicks are unsupported.
            val accessoryCardItems = mutableListOf(
                AddTypeCardItem(AddTypeItemType.SIDEKICK, 3, sidekickError),
                AddTypeCardItem(AddTypeItemType.WEATHER_SENSOR, 3, sensorError),
                AddTypeCardItem(AddTypeItemType.MATE, 3, null),
                AddTypeCardItem(AddTypeItemType.FIREFLY, 3, null),
            )
            cards.add(
                AddTypeCard(
                    R.string.accessories,
                    accessoryCardItems,
                )
            )
        }

        // LiveData.setValue must run on the main thread, so every caller of loadItems has to be on
        // it.
        addTypeCardsLiveData.value = cards
    }

    /**
     * Unlike the Bridge and Transformer paths, this leaves connectionType as whatever flowData
     * already held.
     */
    private fun goToAddBondBridgePro(activity: Activity) {
        flowData.addDeviceType = AddDeviceType.BRIDGE_PRO
        val intent = SetupHintsActivity.buildIntent(
            activity,
            flowData
        )
        activity.startActivityForResult(intent, 0)
    }

    private fun goToAddBondBridge(activity: Activity) {
        flowData.addDeviceType = AddDeviceType.BRIDGE
        flowData.connectionType = SetupConnectionType.WIFI

        val intent = SetupHintsActivity.buildIntent(
            activity,
            flowData,
        )
        activity.startActivityForResult(intent, 0)
    }

    private fun goToAddTransformer(activity: Activity) {
        flowData.addDeviceType = AddDeviceType.TRANSFORMER
        flowData.connectionType = SetupConnectionType.WIFI

        // Transformers skip the setup-hints screen and go straight to bridge setup.
        val intent = BridgeSetupStartActivity.buildIntent(
            activity,
            flowData
        )
        activity.startActivityForResult(intent, 0)
    }

    private fun goToCheckSmartDevice(activity: Activity, deviceType: DeviceType) {
        // Only deviceType changes here; addDeviceType keeps any earlier value.
        flowData.deviceType = deviceType
        val intent = CheckSmartDeviceActivity.buildIntent(activity, flowData)
        activity.startActivityForResult(intent, 0)
    }

    private fun goToSearchForDevice(activity: Activity) {
        // Both smart plugs and Firefly are set up as an SBB smart switch over Wi-Fi.
        flowData.addDeviceType = AddDeviceType.SBB
        flowData.connectionType = SetupConnectionType.WIFI
        flowData.deviceType = DeviceType.SMART_SWITCH

        val intent = SearchingForDeviceActivity.buildIntent(
            activity,
            flowData
        )
        activity.startActivityForResult(intent, 0)
    }

    private fun goToChooseBond(activity: Activity, addDeviceType: AddDeviceType, deviceType: DeviceType? = null, sidekickType: SidekickType? = null) {
        flowData.addDeviceType = addDeviceType
        // A null argument leaves any earlier deviceType or sidekickType on flowData unchanged.
        deviceType?.let {
            flowData.deviceType = it
        }
        sidekickType?.let {
            flowData.sidekickType = it
        }
        val intent = AddChooseBondActivity.buildIntent(
            activity,
            flowData
        )
        activity.startActivityForResult(intent, 0)
    }

    private fun goToMateLink(activity: Activity) {
        // Mate skips bond selection and goes straight to linking, carrying a brand-assets profile
        // named for the Mate banner.
        flowData.sidekickType = SidekickType.MATE
        flowData.addDeviceType = AddDeviceType.SIDEKICK
        flowData.embeddedBrandAssetsProfile = EmbeddedBrandAssetsProfile(
            "banner_mate",
            null,
            null,
            "",
            null
        )
        val intent = LinkSidekickActivity.buildIntent(
            activity,
            flowData
        )
        activity.startActivityForResult(intent, 0)
    }

}
