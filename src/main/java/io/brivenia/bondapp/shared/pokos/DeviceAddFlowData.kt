/*
 * Holds the choices and identifiers collected while adding a device, so the flow's state can be
 * turned into a JSON string and rebuilt from one. Every field is a nullable var that defaults to
 * null, so the object can start empty and be filled in step by step. Serialization goes through
 * the shared Gson instance from GsonHelper in both directions, so `toJsonString` and
 * `fromJsonString` read and write the same keys. `getDefaultSubtype` derives a subtype from the
 * nested transmitter parameters.
 */
package io.brivenia.bondapp.shared.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.brivenia.bondapp.shared.enums.AddDeviceType
import io.brivenia.bondapp.shared.enums.LimitsType
import io.brivenia.bondapp.shared.enums.SetupConnectionType
import io.brivenia.bondapp.shared.enums.SpecialDeviceType
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter

import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.helpers.GsonHelper

/**
 * JSON keys come from the SerializedName values, not the property names, so `connectionType` is
 * stored as "setupConnectionType" and renaming a property leaves its key unchanged.
 */
data class DeviceAddFlowData(
    @SerializedName("bondID")
    @Expose
    var bondID: String? = null,

    @SerializedName("deviceID")
    @Expose
    var deviceID: String? = null,

    @SerializedName("sidekickID")
    @Expose
    var sidekickID: String? = null,

    @SerializedName("addDeviceType")
    @Expose
    var addDeviceType: AddDeviceType? = null,

    @SerializedName("sidekickType")
    @Expose
    var sidekickType: SidekickType? = null,

    @SerializedName("deviceType")
    @Expose
    var deviceType: DeviceType? = null,

    @SerializedName("bridgeAssetsProfile")
    @Expose
    var bridgeAssetsProfile: DeviceAssetsProfile? = null,

    @SerializedName("deviceAssetsProfile")
    @Expose
    var deviceAssetsProfile: DeviceAssetsProfile? = null,

    @SerializedName("supportedDeviceTransmitter")
    @Expose
    var supportedDeviceTransmitter: SupportedDeviceTransmitter? = null,

    @SerializedName("specialDeviceType")
    @Expose
    var specialDeviceType: SpecialDeviceType? = null,

    @SerializedName("embeddedBrandAssetsProfile")
    @Expose
    var embeddedBrandAssetsProfile: EmbeddedBrandAssetsProfile? = null,

    @SerializedName("pinNumber")
    @Expose
    var pinNumber: String? = null,

    @SerializedName("setupConnectionType")
    @Expose
    var connectionType: SetupConnectionType? = null,

    @SerializedName("technologyID")
    @Expose
    var technologyID: String? = null,

    @SerializedName("brandID")
    @Expose
    var brandID: String? = null,

    @SerializedName("isKeypadMode")
    @Expose
    var isKeypadMode: Boolean? = null,

    @SerializedName("autoConnectToBond")
    @Expose
    var autoConnectToBond: Boolean? = null,

    @SerializedName("limitsType")
    @Expose
    var limitsType: LimitsType? = null,

    @SerializedName("isTransformerCommissioning")
    @Expose
    var isTransformerCommissioning: Boolean? = null,

    @SerializedName("graberMac")
    @Expose
    var graberMac: String? = null,

    @SerializedName("graberDeviceID")
    @Expose
    var graberDeviceID: String? = null,

    @SerializedName("firmwareVersion")
    @Expose
    var firmwareVersion: String? = null,

    @SerializedName("pixelProtocol")
    @Expose
    var pixelProtocol: String? = null
) {

    fun toJsonString() :String{
        // The output keys are the SerializedName values. They stay readable by `fromJsonString`
        // only as long as both methods use the same GsonHelper instance.
        return GsonHelper.gson().toJson(this)
    }

    fun getDefaultSubtype() : DeviceSubtype? {
        // Follows transmitter, then deviceParams, then subtype. The return inside the inline `let`
        // exits the whole method. For example, a transmitter whose deviceParams is null skips this
        // block.
        supportedDeviceTransmitter?.let { device->
            device.deviceParams?.let { deviceParams ->
                deviceParams.subtype?.let { subType ->
                    return DeviceSubtype.from(subType)
                }
            }
        }
        // Reached when the transmitter, its deviceParams or its subtype is null.
        return null
    }
    companion object{
        fun fromJsonString(jsonString: String) : DeviceAddFlowData {
            // Keys missing from the input leave their fields null. Malformed JSON makes Gson throw
            // instead of returning partial data.
            return GsonHelper.gson().fromJson(jsonString, DeviceAddFlowData::class.java)
        }
    }
}
