/*
 * Gson-mapped description of a supported transmitter: its identity, icon, minimum firmware, device
 * parameters and the asset sets used when pairing or unpairing a remote. Each field carries its
 * wire key through @SerializedName. getAllUrls gathers whichever image URLs are set, and
 * toJsonString serializes the object back through a plain Gson instance, which doesn't filter on
 * @Expose.
 */
package io.brivenia.bondapp.shared.pokos

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.brivenia.bondcommons.pokos.DeviceParameters

class SupportedDeviceTransmitter {

    /**
     * Gson matches this key literally, so it must stay as spelled for existing JSON to map into
     * trasmitterId.
     */
    @SerializedName("trasmitter_id")
    @Expose
     var trasmitterId: String? = null

    @SerializedName("description")
    @Expose
     var description: String? = null

    @SerializedName("icon_url")
    @Expose
     var iconUrl: String? = null

    @SerializedName("custom_pairing_flow")
    @Expose
     var customPairingFlow: String? = null

    @SerializedName("device_params")
    @Expose
     var deviceParams: DeviceParameters? = null

    @SerializedName("pairing_new_remote_assets")
    @Expose
     var pairingNewRemoteAssets: DevicePairingAssets? = null

    @SerializedName("name")
    @Expose
     var name: String? = null

    @SerializedName("min_fw_ver")
    @Expose
     var minFwVer: String? = null

    @SerializedName("unpair_remote_assets")
    @Expose
     var unpairRemoteAssets: DevicePairingAssets? = null

    @SerializedName("pairing_preparation_assets")
    @Expose
     var pairingPreparationAssets: DevicePairingAssets? = null

    @SerializedName("unpair_preparation_assets")
    @Expose
     var unpairPreparationAssets: DevicePairingAssets? = null


    /**
     * Pairs a flow constant with its string form, while customPairingFlow itself stays a raw
     * String.
     */
    enum class CustomPairingFlow(val value:String) {
        ALLEN_ROTH("allen_roth_flow")
    }

    /**
     * Lists the icon URL, then the pairing images of new-remote, pairing-preparation,
     * unpair-preparation and unpair-remote assets, skipping nulls; with none set it returns an
     * empty list.
     */
    fun getAllUrls(): List<String> {
        val urls = mutableListOf<String>()
        iconUrl?.let {
            urls.add(it)
        }
        pairingNewRemoteAssets?.pairingImageUrl?.let {
            urls.add(it)
        }
        pairingPreparationAssets?.pairingImageUrl?.let {
            urls.add(it)
        }
        unpairPreparationAssets?.pairingImageUrl?.let {
            urls.add(it)
        }
        unpairRemoteAssets?.pairingImageUrl?.let {
            urls.add(it)
        }
        return urls
    }

    fun toJsonString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
