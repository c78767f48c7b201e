/*
 * States reported while finding and joining a Bond config Wi-Fi network; the connecting and
 * connected states carry the SSID, and errors carry the Throwable.
 */
package io.brivenia.bondapp.shared.extensions

sealed class WifiConnectionState {
    object Scanning : WifiConnectionState()
    class Connecting(val ssid: String) : WifiConnectionState()
    class Connected(val ssid: String) : WifiConnectionState()
    object Cancelled : WifiConnectionState()
    object ConnectionTimeout : WifiConnectionState()
    class Error(val error: Throwable) : WifiConnectionState()
}
