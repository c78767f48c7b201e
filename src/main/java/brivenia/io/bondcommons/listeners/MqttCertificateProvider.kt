/*
 * Holds MQTT client credentials and disconnect counters. It also has operations to invalidate the
 * certificates, handle a disconnection and check the certificates, with an optional listener for
 * certificate events.
 */
package brivenia.io.bondcommons.listeners

interface MqttCertificateProvider {
    var disconnectCount: Int
    var firstDisconnect: Long

    var userCertificate: String?
    var userKey: String?
    var caCertificate: String?
    var clientID: String?
    var invalidatedCertsAt: Long

    var certificatesListener: MqttCertificatesListener?

    fun invalidateCertificates()
    fun handleDisconnection()
    fun checkCertificates(): Boolean
}
