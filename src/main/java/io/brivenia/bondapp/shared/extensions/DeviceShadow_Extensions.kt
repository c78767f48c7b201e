/*
 * Derives a device's capabilities, pairing details, readings and limit settings from its
 * DeviceShadow. Pairing data comes from a remote-config transmitter entry, looked up by a pairing
 * assets key taken from the device properties or else found by matching template and branding
 * profile. Pair and unpair modes, screens, the slider screen and the default subtype all read from
 * that one lookup. Other members check the shadow's action list, read values from its state JSON,
 * or read limit fields from its properties.
 */
package io.brivenia.bondapp.shared.extensions

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setlimits.SetLimitType
import io.brivenia.bondapp.shared.enums.LimitsType
import io.brivenia.bondapp.shared.helpers.ColorHelper
import io.brivenia.bondcommons.helpers.remoteconfig.RemoteConfigsHelper
import io.brivenia.bondcommons.pokos.NativeSliderScreen
import io.brivenia.bondcommons.pokos.PairScreen
import io.brivenia.bondcommons.pokos.PairingMode
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter

import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.asIntOrNull

val DeviceShadow.supportsSchedule: Boolean
    get() {
        // Snowbird bridges and fireplaces need a non-empty schedules list. Every other device only
        // needs schedules to be non-null, so an empty list still counts as support.
        return if (BondType.fromSerial(this.bondId) == BondType.BRIDGE_SNOWBIRD || this.type == DeviceType.FIREPLACE) {
            schedules?.isNotEmpty() ?: false
        } else {
            schedules != null
        }
    }

val DeviceShadow.supportsVRC: Boolean
    get() = this.virtualRemoteControl != null

val DeviceShadow.supportsSidekicks: Boolean
    get() = BondType.fromSerial(this.bondId) == BondType.BRIDGE_PRO && this.remotesInfo != null

fun DeviceShadow.getSupportedDeviceTransmitter(): SupportedDeviceTransmitter? {
    // A null device type returns null before any key lookup. A key in the properties wins over the
    // template and brand search. The config lookup runs again on every call, so each derived
    // member repeats it.
    return this.type?.let { deviceType ->
        (this.properties?.pairingAssetsKey ?: this.getPairingAssetsKeyFromTemplateAndBrand())?.let { pairingAssetsKey ->
            RemoteConfigsHelper.getSupportedRemoteForPairingKey(pairingAssetsKey, deviceType)
        }
    }
}

fun DeviceShadow.getPairMode(): PairingMode? {
    return this.getSupportedDeviceTransmitter()?.pairMode
}

val DeviceShadow.hasPair: Boolean
    get() {
        // A missing transmitter or pair mode gives false. Only PAIR and BIDIRECTIONAL_PAIR count.
        return this.getPairMode()?.let { pairingMode ->
            pairingMode == PairingMode.PAIR || pairingMode == PairingMode.BIDIRECTIONAL_PAIR
        } ?: run {
            false
        }
    }

/**
 * SOMFY branding makes this true whatever the transmitter's pair mode is.
 */
fun DeviceShadow.isTogglePair(): Boolean =
    this.getPairMode() == PairingMode.TOGGLE_PAIR || this.properties?.brandingProfile == "SOMFY"

fun DeviceShadow.getUnpairMode(): PairingMode? {
    return this.getSupportedDeviceTransmitter()?.unpairMode
}

val DeviceShadow.hasUnpair: Boolean
    get() {
        // A null unpair mode gives false. Only UNPAIR and BIDIRECTIONAL_UNPAIR count.
        return this.getUnpairMode()?.let { unpairMode ->
            unpairMode == PairingMode.UNPAIR || unpairMode == PairingMode.BIDIRECTIONAL_UNPAIR
        } ?: run {
            false
        }
    }

// Finds a shade or light remote matching this device's template and branding profile, and returns its pairing assets key.
fun DeviceShadow.getPairingAssetsKeyFromTemplateAndBrand(): String? {
    // Null properties or a null branding profile fall through to the final null.
    this.properties?.let { deviceProperties ->
        deviceProperties.brandingProfile?.let { brandingProfile ->
            (RemoteConfigsHelper.supportedShadesRemotes.find {
                it.deviceParams?.template == this.template && it.deviceParams?.properties?.get("branding_profile") == brandingProfile
            } ?: RemoteConfigsHelper.supportedLightRemotes.find {
                it.deviceParams?.template == this.template && it.deviceParams?.properties?.get("branding_profile") == brandingProfile
            })?.deviceParams?.properties?.get("pairing_assets_key")?.let {
                // A key value that is not a String yields null through the safe cast.
                return it as? String
            }
        }
    }
    return null
}

/**
 * True if any one of PAIR, UNPAIR or UNPAIR_SELF is listed.
 */
val DeviceShadow.hasPairOrUnpairAction: Boolean
    get() = this.actions.contains(DeviceActionType.PAIR.value) || this.actions.contains(DeviceActionType.UNPAIR.value) || this.actions.contains(DeviceActionType.UNPAIR_SELF.value)

val DeviceShadow.hasPairAction: Boolean
    get() = this.actions.contains(DeviceActionType.PAIR.value)

val DeviceShadow.hasUnpairAction: Boolean
    get() = this.actions.contains(DeviceActionType.UNPAIR.value)

val DeviceShadow.hasUnpairSelfAction: Boolean
    get() = this.actions.contains(DeviceActionType.UNPAIR_SELF.value)

val DeviceShadow.nativeSliderScreen: NativeSliderScreen? get() =
    this.getSupportedDeviceTransmitter()?.nativeSliderScreen

val DeviceShadow.pairScreens: List<PairScreen>? get() {
    return this.getSupportedDeviceTransmitter()?.pairScreens
}

val DeviceShadow.unpairScreens: List<PairScreen>? get() {
    return this.getSupportedDeviceTransmitter()?.unpairScreens
}

val DeviceShadow.defaultSubtype: DeviceSubtype? get() =
    this.getSupportedDeviceTransmitter()?.deviceParams?.subtype?.let { DeviceSubtype.from(it) }

val DeviceShadow.hasRGBLightSupport: Boolean
    get() = this.actions.contains(DeviceActionType.SET_RGB.value)

val DeviceShadow.manageableFeatures: HashMap<DeviceProperties.Keys, JsonElement> get() {
    val manageableDeviceFeatures = hashMapOf<DeviceProperties.Keys, JsonElement>()
    // Only manageable keys that have a value are added. Absent keys get no entry, and null
    // properties give an empty map.
    DeviceProperties.Keys.manageableProperties.forEach { propertyKey ->
        this.properties?.values?.get(propertyKey.key)?.let { propertyValue ->
            manageableDeviceFeatures[propertyKey] = propertyValue
        }
    }
    return manageableDeviceFeatures
}

/**
 * The rgb entry must be a JSON object. Any other shape, or a missing state, gives null.
 */
fun DeviceShadow.getRgbColor(): Int? = (this.state?.get("rgb") as? JsonObject)?.let { rgbJsonObj -> ColorHelper.fromJson(rgbJsonObj) }

val DeviceShadow.rgbColorHex: String? get() = this.getRgbColor()?.let { ColorHelper.asHexCode(it) }

/**
 * The subtype's icon comes first, then the type's icon, with GENERIC used when the type is null.
 */
fun DeviceShadow.getDeviceIcon() = this.subtype?.iconRes ?: (this.type ?: DeviceType.GENERIC).iconImageResource

fun DeviceShadow.getBatteryLevel(): Int? = this.state?.get("battery")?.asIntOrNull()

val DeviceShadow.signalLevel: Int? get() = this.state?.get("signal")?.asIntOrNull()

val DeviceShadow.voltageLevelMillivolts: Int? get() = this.state?.get("supply_voltage")?.asIntOrNull()

/**
 * The UNPAIR_SELF action is required, and isPaired must also be true.
 */
val DeviceShadow.shouldUnpairOnRemove: Boolean
    get() = this.hasUnpairSelfAction && this.isPaired

/**
 * A missing paired flag counts as paired. So a device with UNPAIR_SELF and no flag unpairs on
 * remove.
 */
val DeviceShadow.isPaired: Boolean
    get() = this.properties?.isPaired ?: true

val DeviceShadow.shadeWithDigitalLimits: Boolean
    get() = this.type == DeviceType.SHADES && this.properties?.limitsType == LimitsType.DIGITAL.value

val DeviceShadow.canSetDigitalLimits: Boolean
    get() = this.shadeWithDigitalLimits && this.properties?.featureSetLimit ?: true

val DeviceShadow.setLimitTypesOrder: List<SetLimitType> get() =
    this.properties?.limitsOrder?.mapNotNull { SetLimitType.from(it) } ?: listOf(
        SetLimitType.TOP_LIMIT, SetLimitType.BOTTOM_LIMIT
    )
