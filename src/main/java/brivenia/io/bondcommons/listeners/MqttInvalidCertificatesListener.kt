/*
 * Told of invalid certificates and given a callback that takes a Boolean result.
 */
package brivenia.io.bondcommons.listeners

interface MqttInvalidCertificatesListener {
    fun onInvalidCertificates(callback: (Boolean) -> Unit)
}
