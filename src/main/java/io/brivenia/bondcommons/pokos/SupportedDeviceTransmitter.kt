/*
 * Models a transmitter that a device can be paired through, read from JSON by the shared Gson
 * instance and written back by toJsonString. Its fields carry pair and unpair screens and flows,
 * firmware minimums and image URLs, and allUrls gathers those URLs into one set. The companion
 * parses JSON, checks a firmware version against the Bond Connect minimum, and builds the Bond
 * Connect transmitter by serializing a map and parsing it back.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.compareVersionWith
import brivenia.io.bondcommons.helpers.GsonHelper

class SupportedDeviceTransmitter {
    /**
     * customPairingFlow is stored as a raw String, so comparing it with one of these flows means
     * matching its value, not the enum name.
     */
    enum class CustomPairingFlow(val value: String) {
        ALLEN_ROTH("allen_roth_flow"),
        MECHO("mecho_flow"),
        GRABER("graber_ble_flow")
    }

    /**
     * The key is spelled "trasmitter_id", and bondConnect writes the same spelling, so both must
     * change together.
     */
    @SerializedName("trasmitter_id")
    @Expose
    var trasmitterId: String? = null

    @SerializedName("name")
    @Expose
    var name: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("icon_url")
    @Expose
    var iconUrl: String? = null

    @SerializedName("min_fw_ver")
    @Expose
    var minFwVer: String? = null

    @SerializedName("sk_min_fw_ver")
    @Expose
    var sidekickMinFwVer: String? = null

    @SerializedName("device_type")
    @Expose
    var deviceType: DeviceType? = null

    @SerializedName("device_params")
    @Expose
    var deviceParams: DeviceParameters? = null

    /**
     * Fields with initializers keep them when the JSON lacks the key, since Gson builds this class
     * through its no-argument constructor.
     */
    @SerializedName("managed")
    @Expose
    var managed: Boolean = false

    @SerializedName("managed_url")
    @Expose
    var managedURL: String? = null

    @SerializedName("managed_icon_url")
    @Expose
    var managedIconURL: String? = null

    @SerializedName("hidden_in_others")
    @Expose
    var hiddenInOthers: Boolean = false

    @SerializedName("pair_screens")
    @Expose
    var pairScreens: List<PairScreen>? = null

    @SerializedName("unpair_screens")
    @Expose
    var unpairScreens: List<PairScreen>? = null

    @SerializedName("pair_flows")
    @Expose
    var pairFlows: PairUnpairFlows? = null

    @SerializedName("unpair_flows")
    @Expose
    var unpairFlows: PairUnpairFlows? = null

    @SerializedName("bbp_only")
    @Expose
    var bbpOnly: Boolean = false

    @SerializedName("hints_info")
    @Expose
    var setupHintsInfo: List<SetupHintsInfo>? = null

    @SerializedName("custom_pairing_flow")
    @Expose
    var customPairingFlow: String? = null

    @SerializedName("native_slider_configuration_screen")
    @Expose
    var nativeSliderScreen: NativeSliderScreen? = null

    /**
     * The type is inferred from the initializer; if the key is absent from the JSON, the mode
     * stays UNKNOWN.
     */
    @SerializedName("pair_mode")
    @Expose
    var pairMode = PairingMode.UNKNOWN

    @SerializedName("unpair_mode")
    @Expose
    var unpairMode = PairingMode.UNKNOWN

    @SerializedName("button_mapping_image_url")
    @Expose
    var buttonMappingImageUrl: String? = null

    fun toJsonString(): String {
        return GsonHelper.gson().toJson(this)
    }

    /**
     * Collects the icon URL and every pair and unpair screen image URL, skipping nulls; duplicates
     * collapse, so an icon also used by two screens yields one entry.
     */
    val allUrls: Set<String>
        get() {
            val urlSet = mutableSetOf<String>()
            iconUrl?.let { urlSet.add(it) }
            pairScreens?.forEach { pairScreen ->
                pairScreen.imageUrl?.let { urlSet.add(it) }
            }
            unpairScreens?.forEach { pairScreen ->
                pairScreen.imageUrl?.let { urlSet.add(it) }
            }
            return urlSet.toSet()
        }


    companion object {
        /**
         * These two keys name entries in the device_params properties map that bondConnect builds.
         */
        const val MFG: String = "mfg"
        const val PAIRING_ASSETS_KEY: String = "pairing_assets_key"

        const val BOND_CONNECT_ICON_URL: String =
            "https://assets.example/icons/logo.png"
        private const val BOND_CONNECT_MIN_FW_VER = "4.30.0"
        const val BOND_CONNECT_PAIRING_KEY: String = "bondsync_relay"
        const val BOND_CONNECT_TRANSMITTER_ID: String = "bond_connect"

        fun fromJsonString(json: String): SupportedDeviceTransmitter {
            return GsonHelper.gson().fromJson(json, SupportedDeviceTransmitter::class.java)
        }

        // A missing firmware version counts as "0"
        fun isBondConnectAvailable(fwVersion: String?): Boolean {
            // Returns true when the minimum compares as less than or equal to the given version,
            // so an equal version counts as available.
            return BOND_CONNECT_MIN_FW_VER.compareVersionWith(fwVersion ?: "0") <= 0
        }

        fun bondConnect(deviceType: DeviceType): SupportedDeviceTransmitter {
            // The spec goes through the same Gson mapping as server JSON, so its keys must match
            // the @SerializedName keys above or those fields stay unset.
            val spec = GsonHelper.gson().toJson(mapOf(
                "trasmitter_id" to BOND_CONNECT_TRANSMITTER_ID,
                "sk_min_fw_ver" to BOND_CONNECT_MIN_FW_VER,
                "name" to "Bond Connect",
                "description" to "Control any Bond device",
                "icon_url" to BOND_CONNECT_ICON_URL,
                "device_params" to mapOf(
                    "template" to "BONDCONNECT",
                    "properties" to mapOf(
                        PAIRING_ASSETS_KEY to BOND_CONNECT_PAIRING_KEY,
                        MFG to -1
                    )
                )
            ))
            // deviceType is not in the spec, so it is assigned from the caller's argument after
            // parsing.
            return fromJsonString(spec!!).apply {
                this.deviceType = deviceType
            }
        }
    }
}
