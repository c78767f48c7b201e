/*
 * Immutable record of one outgoing publish: its topic and Paho message, the bond ID, the send time
 * in milliseconds and an optional response-topic regex.
 */
package brivenia.io.bondmqtt

import kotlin.text.Regex

import org.eclipse.paho.client.mqttv3.MqttMessage

data class MqttPublishRequest (
    val msgID: String,
    val responseTopicRegex: Regex?,
    val sentRequestAtMillis: Long,
    val bondID: String,
    val topic: String,
    val message: MqttMessage
)
