/*
 * Checks connectivity through a context given to setup: first whether a network is connected, then
 * whether a host name resolves.
 */
package io.brivenia.bondbackend.helpers

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress
import java.net.UnknownHostException

object ConnectivityHelper {
    /**
     * Null before setup, so checks report false.
     */
    private var context: Context? = null

    fun setup(context: Context) {
        this.context = context
    }

    fun isInternetAvailable(): Boolean {
        if (!isConnectedToInternet()) {
            return false
        }
        return try {
            // Blocking DNS lookup; an unresolvable name throws and becomes false.
            InetAddress.getByName("www.google.com").hostName != ""
        } catch (e: UnknownHostException) {
            false
        }
    }

    fun isConnectedToInternet(): Boolean {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivityManager?.activeNetworkInfo?.isConnected ?: false
    }
}
