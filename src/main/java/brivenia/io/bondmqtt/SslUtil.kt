/*
 * Turns PEM strings into an SSLSocketFactory for mutual TLS. getSocketFactory parses both
 * certificates, puts the CA into an in-memory trust store and the client certificate with its key
 * into an in-memory key store, then builds a TLSv1.2 context from the managers of both.
 * readPrivateKey and wrapPkcs1 turn the key text into the PKCS#8 bytes KeyFactory accepts, and
 * derLength writes the DER length fields that the wrapping needs. Nothing is cached, so every call
 * parses everything again.
 */
package brivenia.io.bondmqtt

import android.util.Base64

import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Builds the broker's TLS socket factory from PEM text: the server is trusted only when it chains
 * to caCert, and the client authenticates with clientCert and its RSA privateKey.
 */
object SslUtil {

    fun getSocketFactory(caCert: String, clientCert: String, privateKey: String): SSLSocketFactory {
        // One X.509 factory parses both certificates; malformed certificate text throws
        // CertificateException before any store is built.
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val caCertificate = certificateFactory.generateCertificate(caCert.byteInputStream())
        val clientCertificate = certificateFactory.generateCertificate(clientCert.byteInputStream())

        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty store, and a KeyStore must be loaded before
            // entries can be set, so this call cannot be dropped.
            load(null, null)
            setCertificateEntry("ca-certificate", caCertificate)
        }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(trustStore)

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            // The key is stored with an empty password, and its chain holds only
            // clientCertificate.
            setKeyEntry("private-key", readPrivateKey(privateKey), CharArray(0), arrayOf(clientCertificate))
        }
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // This password must match the one used in setKeyEntry above, or the key cannot be
        // recovered from the store.
        keyManagerFactory.init(keyStore, CharArray(0))

        // The null SecureRandom passed to init leaves the choice of randomness to the platform
        // default.
        val context = SSLContext.getInstance("TLSv1.2")
        context.init(keyManagerFactory.keyManagers, trustManagerFactory.trustManagers, null)
        return context.socketFactory
    }

    // "PRIVATE KEY" is PKCS#8 already; "RSA PRIVATE KEY" (PKCS#1) is wrapped into PKCS#8 first
    private fun readPrivateKey(pem: String): PrivateKey {
        // Drops every line that starts with dashes, which removes the BEGIN and END markers, then
        // joins the remaining Base64 lines and decodes them to DER.
        val der = Base64.decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""), Base64.DEFAULT)
        // Only the header text decides the format, so a key marked BEGIN PRIVATE KEY passes
        // through unchanged.
        val pkcs8 = if (pem.contains("BEGIN RSA PRIVATE KEY")) wrapPkcs1(der) else der
        // KeyFactory is asked for RSA only, so a PKCS#8 key of another algorithm fails here with
        // an InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    }

    private fun wrapPkcs1(pkcs1: ByteArray): ByteArray {
        // version 0, AlgorithmIdentifier { rsaEncryption, NULL }
        val header = byteArrayOf(
            0x02, 0x01, 0x00, 0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(),
            0xf7.toByte(), 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
        )
        // Following PKCS#8 PrivateKeyInfo, the PKCS#1 bytes become the privateKey OCTET STRING
        // (tag 0x04) that follows the version and algorithm fields held in header.
        val content = header + byteArrayOf(0x04) + derLength(pkcs1.size) + pkcs1
        // The outer SEQUENCE tag 0x30 comes before the length of everything inside it. For
        // example, a 1190-byte PKCS#1 key gives content of 18 + 1 + 3 + 1190 = 1212 bytes, with
        // length bytes 82 04 BC.
        return byteArrayOf(0x30) + derLength(content.size) + content
    }

    /**
     * Writes a DER length for values up to 65535. Values 0 to 127 use one byte, values 128 to 255
     * use 0x81 and one byte, and larger values use 0x82 with the high and low bytes. For example,
     * 100 gives 64, 200 gives 81 C8 and 1190 gives 82 04 A6.
     */
    private fun derLength(length: Int): ByteArray = when {
        length < 0x80 -> byteArrayOf(length.toByte())
        length < 0x100 -> byteArrayOf(0x81.toByte(), length.toByte())
        else -> byteArrayOf(0x82.toByte(), (length shr 8).toByte(), length.toByte())
    }
}
