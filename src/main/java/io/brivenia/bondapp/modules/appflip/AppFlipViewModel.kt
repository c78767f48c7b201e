/*
 * Checks that an app-flip request comes from the expected caller and tells the activity what to
 * show or return. setupWithIntent reads the intent extras and publishes the signed-in user's email
 * only when both the client id and the caller's signing-certificate digest match. Otherwise it
 * reports an error and posts INVALID_CLIENT. The activity observes both live data fields, so any
 * value set on errorResultLiveData ends the screen.
 */
package io.brivenia.bondapp.modules.appflip

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.lifecycle.MutableLiveData
import io.brivenia.bondapp.modules.base.BaseViewModel
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondsdk.BondSDK

class AppFlipViewModel(app: Application) : BaseViewModel(app) {

    private var redirectURI: String? = null
    var emailLiveData = MutableLiveData<String?>()
    var errorResultLiveData = MutableLiveData<AppFlipResultCode>()

    fun setupWithIntent(intent: Intent, activity: Activity) {
        val clientId = intent.getStringExtra("CLIENT_ID")
        redirectURI = intent.getStringExtra("REDIRECT_URI")
        // The client id is compared first, so the package lookup and digest run only for a
        // matching id. A missing extra is null and never matches.
        if (clientId == EXPECTED_CLIENT &&
            verifyFingerprint(
                expectedPackage = EXPECTED_PACKAGE,
                expectedFingerprint = EXPECTED_FINGERPRINT,
                algorithm = ALGORITHM,
                activity = activity
            )
        ) {
            BondSDK.backend.userEmail?.let {
                emailLiveData.value = it
            } ?: run {
                if (BondSDK.backend.isUserSignedIn) {
                    // Frame 0 of a fresh Throwable is this method, which supplies the file and
                    // line attached to the report.
                    val element = Throwable().stackTrace[0]
                    BondLogger.reportError(
                        "User is logged in but email is null!",
                        LoggerFakeException("User is logged in but email is null!"),
                        "${element.fileName}:${element.lineNumber}"
                    )
                }
            }
        } else {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Invalid fingerprint or client ID!",
                LoggerFakeException("Invalid fingerprint or client ID!"),
                "${element.fileName}:${element.lineNumber}"
            )
            errorResultLiveData.value = AppFlipResultCode.INVALID_CLIENT
        }
    }

    fun onAgreeClicked(activity: Activity) {
        BondLogger.logDebug("Agree button clicked!")
    }

    fun onChangeAccountClicked(activity: Activity) {
        BondLogger.logDebug("Change account clicked!")
    }

    fun onCancelClicked(activity: Activity) {
        errorResultLiveData.value = AppFlipResultCode.CANCELLED_BY_USER
    }

    // Checks that the calling package matches and that the digest of its signing certificate equals the expected fingerprint
    fun verifyFingerprint(expectedPackage: String, expectedFingerprint: String, algorithm: String, activity: Activity): Boolean {
        // If the screen was not started for a result, there is no calling activity and the request
        // is rejected.
        val callingPackage = activity.callingActivity?.packageName ?: return false
        if (expectedPackage != callingPackage)
            return false
        val packageInfo: PackageInfo = app.packageManager.getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES)
        val signature: ByteArray? = packageInfo.signatures?.let { it[0]?.toByteArray() }
        val cf: CertificateFactory = CertificateFactory.getInstance("X509")
        val c: X509Certificate = cf.generateCertificate(ByteArrayInputStream(signature)) as X509Certificate
        val md: MessageDigest = MessageDigest.getInstance(algorithm)
        // The digest covers the whole encoded certificate, not only its key.
        val publicKey = md.digest(c.encoded)
        // Each byte becomes two uppercase hex digits joined by colons. A 32-byte SHA-256 digest
        // therefore gives a 95-character string in the same form as EXPECTED_FINGERPRINT.
        val fingerprint = publicKey.joinToString(":") { "%02X".format(it) }
        return expectedFingerprint == fingerprint
    }

    companion object {
        private const val ALGORITHM = "SHA-256"
        private const val EXPECTED_CLIENT = "YOUR_APP_FLIP_CLIENT_ID"
        private const val EXPECTED_PACKAGE = "com.google.android.googlequicksearchbox"
        private const val EXPECTED_FINGERPRINT = "F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83"
    }
}
