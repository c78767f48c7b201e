/*
 * Receives certificate refreshes and requests to clear them. Implementers may override the default
 * no-op setInvalidCertificateListener to accept a handler for invalid certificates.
 */
package brivenia.io.bondcommons.listeners

import brivenia.io.bondcommons.dataclasses.MqttCertificateResponse

interface MqttCertificatesListener {
    fun mqttCertificatesRefreshed(mqttCertificateResponse: MqttCertificateResponse)
    fun clearCertificates()

    /**
     * Optional
     */
    fun setInvalidCertificateListener(invalidCertificatesListener: MqttInvalidCertificatesListener) {
    }
}
