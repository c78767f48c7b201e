/*
 * Unchecked exception that keeps the Paho token of a failed publish, which may be null, with or
 * without an underlying cause.
 */
package brivenia.io.bondmqtt

import org.eclipse.paho.client.mqttv3.IMqttToken

class MqttPublishException : RuntimeException {
    private val token: IMqttToken?

    constructor(token: IMqttToken?, cause: Throwable) : super(cause) {
        this.token = token
    }

    constructor(token: IMqttToken?) {
        this.token = token
    }
}
