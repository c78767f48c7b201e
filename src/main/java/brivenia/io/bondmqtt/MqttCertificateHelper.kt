/*
 * Keeps the MQTT TLS material (CA certificate, user key, user certificate, client ID) in a private
 * SharedPreferences file and decides when to ask for fresh certificates. Each value is read and
 * written through its property accessors, which do nothing useful until setup(context) has created
 * the preferences. checkCertificates and handleDisconnection both lead to invalidateCertificates,
 * which calls the registered MqttInvalidCertificatesListener, but only for a logged-in user and
 * only one request at a time. New certificates arrive through mqttCertificatesRefreshed, which
 * timestamps, stores and forwards them to certificatesListener; clearCertificates wipes the stored
 * values and forwards in the same way.
 */
package brivenia.io.bondmqtt

import android.content.Context
import android.content.SharedPreferences

import java.util.Date

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.MqttCertificateResponse
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import io.brivenia.bondbackend.helpers.ConnectivityHelper
import brivenia.io.bondcommons.listeners.MqttCertificateProvider
import brivenia.io.bondcommons.listeners.MqttCertificatesListener
import brivenia.io.bondcommons.listeners.MqttInvalidCertificatesListener

object MqttCertificateHelper : MqttCertificatesListener, MqttCertificateProvider {

    private const val SHARED_PREFERENCES_KEY = "bondmqtt_shared_preferences"
    /**
     * While false, invalidateCertificates returns at once, so no refresh is ever requested.
     */
    var isUserLoggedIn = false

    /**
     * Start of the current disconnect-counting window in epoch milliseconds; it starts at the time
     * this object is initialised.
     */
    override var firstDisconnect: Long = Date().time
    override var disconnectCount: Int = 0

    /**
     * The cooldown is measured from the last refresh, and the count must exceed
     * MAX_DISCONNECTIONS, which means a fourth disconnect inside the MAX_DISCONNECT_TIME window.
     */
    const val INVALID_CERT_COOLDOWN = 31_000L
    const val MAX_DISCONNECTIONS = 3
    const val MAX_DISCONNECT_TIME = 20_000L

    /**
     * Set only by mqttCertificatesRefreshed; at 0 the cooldown check passes until a first refresh
     * arrives.
     */
    override var invalidatedCertsAt: Long = 0

    private var sharedPreferences: SharedPreferences? = null

    override var certificatesListener: MqttCertificatesListener? = null

    /**
     * Must run before any certificate property is used; until then getters return null and setters
     * are ignored.
     */
    fun setup(context: Context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
    }

    // A null value (or a failed write) removes the stored entry
    override var caCertificate: String?
        get() = sharedPreferences?.getString(MqttConstants.CA_CERTIFICATE_KEY, null)
        set(value) {
            value?.let {
                sharedPreferences?.edit()?.putString(MqttConstants.CA_CERTIFICATE_KEY, it)?.apply()
            } ?: run {
                sharedPreferences?.edit()?.remove(MqttConstants.CA_CERTIFICATE_KEY)?.apply()
            }
        }

    override var userKey: String?
        get() = sharedPreferences?.getString(MqttConstants.CERTIFICATE_USER_KEY_KEY, null)
        set(value) {
            value?.let {
                sharedPreferences?.edit()?.putString(MqttConstants.CERTIFICATE_USER_KEY_KEY, it)?.apply()
            } ?: run {
                sharedPreferences?.edit()?.remove(MqttConstants.CERTIFICATE_USER_KEY_KEY)?.apply()
            }
        }

    override var userCertificate: String?
        get() = sharedPreferences?.getString(MqttConstants.USER_CERTIFICATE_KEY, null)
        set(value) {
            value?.let {
                sharedPreferences?.edit()?.putString(MqttConstants.USER_CERTIFICATE_KEY, it)?.apply()
            } ?: run {
                sharedPreferences?.edit()?.remove(MqttConstants.USER_CERTIFICATE_KEY)?.apply()
            }
        }

    override var clientID: String?
        get() = sharedPreferences?.getString(MqttConstants.CLIENT_ID_KEY, null)
        set(value) {
            value?.let {
                sharedPreferences?.edit()?.putString(MqttConstants.CLIENT_ID_KEY, it)?.apply()
            } ?: run {
                sharedPreferences?.edit()?.remove(MqttConstants.CLIENT_ID_KEY)?.apply()
            }
        }

    override fun checkCertificates(): Boolean {
        // clientID is not checked. A missing value still returns false even when
        // invalidateCertificates skips the request.
        if (caCertificate == null || userCertificate == null || userKey == null) {
            invalidateCertificates()
            return false
        }
        return true
    }

    private var invalidCertificatesListener: MqttInvalidCertificatesListener? = null

    override fun setInvalidCertificateListener(invalidCertificatesListener: MqttInvalidCertificatesListener) {
        this.invalidCertificatesListener = invalidCertificatesListener
    }

    private var fetchingNewCertificates = false

    override fun invalidateCertificates() {
        BondLogger.logDebug("invalidateCertificates called")
        if (!isUserLoggedIn) {
            BondLogger.logDebug("skipping certificate refresh because user is not logged in...")
            return
        }
        if (fetchingNewCertificates) {
            BondLogger.logDebug("already fetching new certificate...")
            return
        }
        // Set only when a listener exists, so calls made before a listener is registered never
        // block later ones. It stays true until the listener runs the completion callback,
        // whatever the success value.
        fetchingNewCertificates = invalidCertificatesListener != null
        BondLogger.logDebug("requesting new certificate")
        invalidCertificatesListener?.onInvalidCertificates {
            BondLogger.logDebug("certificate requested. Success: $it")
            fetchingNewCertificates = false
        }
    }

    override fun handleDisconnection() {
        val now = Date().time

        // Disconnects while offline do not count: the window restarts and the counter goes back to
        // zero.
        if (!ConnectivityHelper.isConnectedToInternet()) {
            BondLogger.logWarning("Not connected to internet. Skipping disconnection handling.")
            disconnectCount = 0
            firstDisconnect = now
            return
        }

        // Calculate the time since the first disconnect and the cooldown for invalidating certificates
        val timeSinceFirstDisconnect = now - firstDisconnect
        // With no refresh yet, invalidatedCertsAt is 0 and this value is huge, so the cooldown
        // condition passes.
        val timeSinceLastInvalidatedCert = now - invalidatedCertsAt

        // Log the disconnect details
        BondLogger.logError("Disconnects: $disconnectCount in $timeSinceFirstDisconnect ms  | invalidate cooldown: $timeSinceLastInvalidatedCert ms")

        // Reset the disconnect count if it's the first disconnect or if the time exceeds the limit
        if (disconnectCount == 0 || timeSinceFirstDisconnect > MAX_DISCONNECT_TIME) {
            disconnectCount = 0
            firstDisconnect = now
        }

        // Example with disconnects at 0, 5, 10 and 15 s: the counts are 1, 2, 3 and 4, the elapsed
        // time is 15000 ms, which is under 20000 ms, and invalidation happens if the last refresh
        // was more than 31 s ago.
        disconnectCount++

        // Report an error if the maximum number of disconnections is exceeded within the time window
        if (disconnectCount > MAX_DISCONNECTIONS
            && timeSinceFirstDisconnect < MAX_DISCONNECT_TIME
            && timeSinceLastInvalidatedCert > INVALID_CERT_COOLDOWN) {

            // Get the stack trace for location information
            val stackTraceElement = Throwable().stackTrace[0]
            val location = "${stackTraceElement.fileName}:${stackTraceElement.lineNumber}"
            val errorMessage = "Too many disconnections. Invalidating certificates."

            // Report the error
            BondLogger.reportError(errorMessage, LoggerFakeException(errorMessage), location)

            // Reset disconnect count and timer, then invalidate certificates
            disconnectCount = 0
            firstDisconnect = now
            invalidateCertificates()
        }
    }

    /**
     * Each assignment goes through its property setter, so every field is persisted separately in
     * the preferences file.
     */
    private fun setNewCertificates(mqttCertificateResponse: MqttCertificateResponse) {
        caCertificate = mqttCertificateResponse.caCertificate
        userKey = mqttCertificateResponse.userKey
        userCertificate = mqttCertificateResponse.userCertificate
        clientID = mqttCertificateResponse.clientID
    }

    private fun clearAllCertificates() {
        caCertificate = null
        userCertificate = null
        userKey = null
        clientID = null
    }

    override fun mqttCertificatesRefreshed(mqttCertificateResponse: MqttCertificateResponse) {
        // Stamped before the new certificates are stored; this starts the INVALID_CERT_COOLDOWN
        // that handleDisconnection checks.
        invalidatedCertsAt = Date().time
        setNewCertificates(mqttCertificateResponse)
        certificatesListener?.mqttCertificatesRefreshed(mqttCertificateResponse)
    }

    /**
     * Only the stored values are cleared; the disconnect counters and invalidatedCertsAt are kept.
     */
    override fun clearCertificates() {
        clearAllCertificates()
        certificatesListener?.clearCertificates()
    }
}
