/*
 * Holds the broker URL, which the URL system property can override, and the preference keys used
 * by MqttCertificateHelper.
 */
package brivenia.io.bondmqtt

object MqttConstants {
    val URL: String = System.getProperty("URL", "ssl://mqtt-broker.example:8883")

    const val CA_CERTIFICATE_KEY = "certificate_pem"
    const val CERTIFICATE_USER_KEY_KEY = "private_key"
    const val USER_CERTIFICATE_KEY = "public_key"
    const val CLIENT_ID_KEY = "client_id_key"
}
