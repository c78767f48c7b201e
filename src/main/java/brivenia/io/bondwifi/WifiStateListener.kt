/*
 * Pushes the current Wi-Fi connection info into a shared RxJava subject each time a broadcast
 * arrives, so subscribers see changes without registering receivers themselves.
 */
package brivenia.io.bondwifi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiInfo
import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.BondLogger

class WifiStateListener : BroadcastReceiver() {



    override fun onReceive(context: Context, intent: Intent) {
        BondLogger.logDebug("onReceive called!!! $intent")

        // Stores the application context rather than the receiver's short-lived context before the
        // WiFi manager is fetched.
        WifiHelper.applicationContext = context.applicationContext
        val wifiManager = WifiHelper.getWifiManager()
        val connectionInfo = wifiManager.connectionInfo

        BondLogger.logDebug("$connectionInfo")

        // A null connection info emits nothing, since RxJava 2 subjects reject null values.
        connectionInfo?.let {
            listener.onNext(connectionInfo)
        }
    }

    companion object {
        /**
         * Lives in the companion, so every receiver instance feeds one subject, and new
         * subscribers get the latest WifiInfo at once.
         */
        val listener: BehaviorSubject<WifiInfo> = BehaviorSubject.create()
    }
}
