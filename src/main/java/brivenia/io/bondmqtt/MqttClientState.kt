/*
 * Closed set of MQTT client connection states, each a singleton with a display name.
 * canStartConnection is true only for Disconnected, InvalidState and ConnectionError, so Connected
 * and Connecting rule out a new attempt.
 */
package brivenia.io.bondmqtt

sealed class MqttClientState(
    val name: String
) {
    val canStartConnection: Boolean
        get() = when(this) {
            is Disconnected, is InvalidState, is ConnectionError -> true
            else -> false
        }

    object Connected : MqttClientState("Connected")
    object Disconnected : MqttClientState("Disconnected")
    object Connecting : MqttClientState("Connecting")
    object InvalidState : MqttClientState("InvalidState")
    object ConnectionError : MqttClientState("ConnectionError")
}
