/*
 * Gson model of an MQTT credential response holding a CA certificate, client id, user certificate
 * and key, each null if absent.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MqttCertificateResponse {
    @SerializedName("ca_crt") @Expose var caCertificate: String? = null
    @SerializedName("client_id") @Expose var clientID: String? = null
    @SerializedName("user_crt") @Expose var userCertificate: String? = null
    @SerializedName("user_key") @Expose var userKey: String? = null
}
