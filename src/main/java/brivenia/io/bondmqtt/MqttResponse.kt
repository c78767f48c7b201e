/*
 * Bundles an MQTT message with its topic and arrival time; the request time is a var set after
 * construction.
 */
package brivenia.io.bondmqtt

import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * A message that arrived on a subscribed topic. sentRequestAtMillis is set only when the message
 * answers a request this client published.
 */
data class MqttResponse(
    val topic: String,
    val message: MqttMessage,
    val receivedResponseAtMillis: Long?
) {
    var sentRequestAtMillis: Long? = null
}
