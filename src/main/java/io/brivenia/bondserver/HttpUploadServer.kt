/*
 * Receives files sent by HTTP PUT and stores each one in outputPath under the last segment of the
 * request URI. serve has NanoHTTPD write the body to a temporary file listed under the key
 * content. checkAndMoveFile then checks the file's trailing sentinel through validateLastSentinel,
 * keeps the target inside outputPath and moves or copies the file there. Each accepted file is
 * appended to receivedFiles and answered with 202, and any failure gets 500. Like HttpFileServer,
 * it listens on a system-chosen port, can use TLS, and reports its address from the Wi-Fi
 * connection.
 */
package io.brivenia.bondserver

import android.content.Context
import android.net.wifi.WifiManager
import android.text.format.Formatter

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.extensions.toHexString
import brivenia.io.bondcommons.extensions.toJsonString

import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.nanohttpd.fileupload.NanoFileUpload
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.NanoHTTPD
import org.nanohttpd.protocols.http.request.Method
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status
import org.nanohttpd.protocols.http.sockets.SecureServerSocketFactory

/**
 * isHTTPS has a default but comes before outputPath, so Kotlin callers that skip it must pass
 * outputPath by name.
 */
class HttpUploadServer @JvmOverloads constructor(
    private val context: Context,
    private val isHTTPS: Boolean = false,
    private val outputPath: File
) : NanoHTTPD(0) {

    companion object {
        // This sentinel is used to ensure complete file upload
        const val LAST_SENTINEL = "DDDDDDDD"
    }

    // Details about the received files.
    var receivedFiles: MutableList<File> = mutableListOf()

    // Manages disposables
    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    private val uploader: NanoFileUpload

    init {
        if (isHTTPS) {
            // Only certFile.name is used, so the directory part has no effect and the keystore is
            // looked up as the classpath resource /bond-identity.jks.
            val certFile = File("src/main/resources/bond-identity.jks")
            try {
                val keyPath = "/${certFile.name}"
                val keyPassword = "KEYSTORE_PASSWORD".toCharArray()
                val sslServerSocketFactory = makeSSLSocketFactory(keyPath, keyPassword)
                this.setServerSocketFactory(SecureServerSocketFactory(sslServerSocketFactory, null))
            } catch (ex: IOException) {
                BondLogger.logError(ex)
            }
        }

        val factory = DiskFileItemFactory()
        uploader = NanoFileUpload(factory)
    }

    val serverUrl: String
        get() {
            val protocol = if (isHTTPS) "https://" else "http://"
            return "$protocol${getIPAddress()}:$port"
        }

    val port: Int
        get() = listeningPort

    val serverHost: String?
        get() = getIPAddress()

    /**
     * Any exception during the lookup is dropped without logging and null is returned.
     */
    private fun getIPAddress(): String? {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var ipAddress: String? = null
        try {
            val wifiInfo = wifiManager.connectionInfo
            if (wifiInfo != null) {
                ipAddress = Formatter.formatIpAddress(wifiInfo.ipAddress) // e.g., 192.168.1.30
            }
        } catch (ex: Exception) {
        }

        return ipAddress
    }

    override fun serve(session: IHTTPSession): Response {
        BondLogger.logDebug("serve called with session $session")
        if (session.method == Method.PUT) {
            // For example, the URI /fw/update.bin gives update.bin, and a URI ending in a slash
            // gives an empty name, which checkAndMoveFile rejects.
            val filename: String = session.uri.substringAfterLast("/")
            val files: MutableMap<String, String> = mutableMapOf()
            // For PUT, NanoHTTPD saves the raw body to a temporary file and stores that file's
            // path in the map under content.
            session.parseBody(files)
            BondLogger.logDebug(files.toJsonString())
            // A missing content entry or a rejected file falls through to the 500 response below.
            val tempFilePath: String? = files["content"]
            tempFilePath?.let {
                val outputFile = checkAndMoveFile(tempFilePath, filename)
                outputFile?.let {
                    receivedFiles.add(outputFile)
                    // The 202 reply reuses the request's content-type as its MIME type, or an
                    // empty one if the request had none.
                    return Response.newFixedLengthResponse(
                        Status.ACCEPTED,
                        session.headers["content-type"] ?: "",
                        "OK"
                    )
                }
            }

            return Response.newFixedLengthResponse(
                Status.INTERNAL_ERROR,
                session.headers["content-type"] ?: "",
                "Something went wrong while parsing the received file."
            )
        }

        return Response.newFixedLengthResponse(Status.METHOD_NOT_ALLOWED, "text/plain", "Method not allowed!")
    }

    private fun checkAndMoveFile(tempFilePath: String, outputFileName: String): File? {
        try {
            val file = File(tempFilePath)
            // Files whose last four bytes fail the check are not moved, and null is returned.
            if (!validateLastSentinel(file)) return null
            val outputFile = File(outputPath, outputFileName)
            // Keeps the target directly inside outputPath: a name of .. resolves to the parent of
            // outputPath, and an empty name resolves to outputPath itself, so in both cases the
            // parent differs and null is returned.
            if (outputFile.canonicalFile.parentFile != outputPath.canonicalFile) return null
            // renameTo can fail, for example across file systems; in that case the file is copied
            // over any existing target and the temporary file is deleted.
            if (!file.renameTo(outputFile)) {
                file.copyTo(outputFile, overwrite = true)
                file.delete()
            }
            BondLogger.logDebug(
                "Moved file to ${outputFile.absolutePath} | " +
                        "${Formatter.formatShortFileSize(context, outputFile.length())}"
            )
            return outputFile
        } catch (ex: Throwable) {
            // Any I/O or security error ends up here and returns null, which serve turns into 500.
            BondLogger.logError(ex)
        }
        return null
    }

    private fun validateLastSentinel(file: File): Boolean {
        val lastFourBytes = ByteArray(4)
        return try {
            // The read starts four bytes before the end. A file shorter than four bytes makes the
            // seek position negative, so seek throws, the catch runs and the method returns false.
            RandomAccessFile(file, "r").use { randomAccessFile ->
                randomAccessFile.seek(file.length() - lastFourBytes.size)
                randomAccessFile.read(lastFourBytes, 0, lastFourBytes.size)
            }
            // The sentinel is only checked and never removed, so the stored file still ends with
            // these four bytes.
            val status: String = lastFourBytes.toHexString()
            BondLogger.logDebug(status)
            status == LAST_SENTINEL
        } catch (ex: Throwable) {
            BondLogger.logError(ex)
            false
        }
    }
}
