/*
 * Serves a single in-memory file to every request, over plain HTTP or, when isHTTPS is set, over
 * TLS with a keystore loaded in init. startServer fills fileBytes, fileName and fileSize before
 * the NanoHTTPD listener starts, serve answers each request from those fields, and stopServer
 * stops the listener. serverUrl and serverHost join the current Wi-Fi IPv4 address with the port
 * the socket is bound to, so they carry a real port only after startServer.
 */
package io.brivenia.bondserver

import android.content.Context
import android.net.wifi.WifiManager
import android.text.format.Formatter

import java.io.IOException
import java.io.InputStream

import brivenia.io.bondcommons.BondLogger

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.NanoHTTPD
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status
import org.nanohttpd.protocols.http.sockets.SecureServerSocketFactory

/**
 * Port 0 lets the system choose a free port when the listener starts, and port reports the one it
 * got.
 */
class HttpFileServer @JvmOverloads constructor(
    private val context: Context,
    private val isHTTPS: Boolean = false
) : NanoHTTPD(0) {

    private var fileBytes: ByteArray? = null
    private var fileName: String? = null
    private var fileSize: Long = 0L
    private val certName = "bond-identity.jks"

    init {
        if (isHTTPS) {
            try {
                val keyPath = "/$certName"
                val keyPassword = "KEYSTORE_PASSWORD".toCharArray()
                // The leading slash makes makeSSLSocketFactory load the keystore as a classpath
                // resource; if that throws an IOException the error is only logged, no secure
                // socket factory is set, and requests are then served without TLS.
                val sslServerSocketFactory = makeSSLSocketFactory(keyPath, keyPassword)
                this.setServerSocketFactory(SecureServerSocketFactory(sslServerSocketFactory, null))
            } catch (ex: IOException) {
                BondLogger.logError(ex)
            }
        }
    }

    val serverUrl: String
        get() {
            val protocol = if (isHTTPS) "https://" else "http://"
            return "$protocol${getIPAddress()}:$port"
        }

    /**
     * listeningPort comes from the bound server socket, so read it after startServer; the HTTPS
     * and HTTP servers each get their own port.
     */
    val port: Int
        get() = listeningPort

    val serverHost: String?
        get() = getIPAddress()

    /**
     * The stream is read into memory and size and name are stored before start(), so the first
     * request already sees them and each request gets the whole file.
     */
    @Throws(IOException::class)
    fun startServer(
        inputStream: InputStream,
        fileSize: Long,
        fileName: String
    ) {
        BondLogger.logDebug("Start server called!")
        this.fileBytes = inputStream.readBytes()
        this.fileName = fileName
        this.fileSize = fileSize
        super.start()
    }

    fun stopServer() {
        BondLogger.logDebug("Stop server called!")
        super.stop()
    }

    /**
     * Every request, whatever its method or path, gets a new stream over the same bytes and length.
     */
    override fun serve(session: IHTTPSession): Response {
        // The declared length is the caller's fileSize, not fileBytes.size, so the two must match
        // for the body to be complete; before startServer fileBytes is null and no stream is
        // passed.
        val response = Response.newFixedLengthResponse(
            Status.OK,
            "application/octet-stream",
            fileBytes?.inputStream(),
            fileSize
        )
        // The file name is placed inside the quotes as given, so a client saves the download under
        // that name.
        response.addHeader("Content-Disposition", "attachment; filename=\"$fileName\"")

        return response
    }

    private fun getIPAddress(): String? {
        // applicationContext is used so that the WifiManager is not tied to a shorter-lived
        // Context.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var ipAddress: String? = null
        try {
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo != null) {
                // formatIpAddress turns the int from WifiInfo into dotted form; without a Wi-Fi
                // connection the int is 0 and the result is 0.0.0.0.
                ipAddress = Formatter.formatIpAddress(wifiInfo.ipAddress) // e.g., 192.168.1.30
            }
        } catch (ex: Exception) {
            // A failed lookup is logged and the method returns null, so serverUrl then holds the
            // text null as its host.
            BondLogger.logError(ex)
        }

        return ipAddress
    }
}
