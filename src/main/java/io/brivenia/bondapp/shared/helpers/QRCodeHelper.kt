/*
 * Runs a one-off QR scan through the Google Play services code scanner and hands the decoded text
 * to the caller. scanQrCode first asks ModuleInstall for the scanner API, and it starts the
 * private scanQRCodeWithBarcodeScanner only when the install response says the modules are already
 * present. Install errors, scan errors and unusable results all go to the same onError callback.
 * Only a QR code with a non-null raw value reaches onSuccess, after it has been logged and
 * reported to analytics.
 */
package io.brivenia.bondapp.shared.helpers

import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper

import brivenia.io.bondcommons.BondLogger

object QRCodeHelper {

    fun scanQrCode(
        activity: BaseActivity,
        onSuccess: (code: String) -> Unit,
        onError: (error: Throwable) -> Unit,
    ) {
        // The request names the scanner client's API so that ModuleInstall can check whether it is
        // available on the device.
        val moduleInstallRequest = ModuleInstallRequest
            .newBuilder()
            .addApi(GmsBarcodeScanning.getClient(activity))
            .build()

        ModuleInstall
            .getClient(activity)
            .installModules(moduleInstallRequest)
            .addOnSuccessListener {
                // The scan starts only when the modules were already installed. Any other
                // successful response is treated as an error: the caller gets the generic
                // localized message, and the specific text goes only to the log.
                if (it.areModulesAlreadyInstalled()) {
                    // Modules are present on the device...
                    scanQRCodeWithBarcodeScanner(activity, onSuccess, onError)
                } else {
                    val errorMessage = "Failed to install modules"
                    BondLogger.logError(errorMessage)
                    onError.invoke(Throwable(activity.getString(R.string.default_error_message)))
                }
            }
            .addOnFailureListener {
                BondLogger.logError(it)
                onError.invoke(it)
            }
    }

    /**
     * Scans with a client restricted to QR codes and forwards the raw text.
     */
    private fun scanQRCodeWithBarcodeScanner(
        activity: BaseActivity,
        onSuccess: (qrCode: String) -> Unit,
        onError: (error: Throwable) -> Unit,
    ) {
        val options =
            GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()

        val scanner = GmsBarcodeScanning.getClient(activity, options)
        scanner.startScan()
            .addOnSuccessListener { barCode: Barcode ->
                if (barCode.rawValue != null && barCode.format == Barcode.FORMAT_QR_CODE) {
                    // A description derived from the payload is what gets logged and sent to
                    // analytics; the raw value itself goes only to onSuccess.
                    val qrDescription = DeepLinkHelper.analyticsDescription(barCode.rawValue!!)
                    BondLogger.logDebug("Scanned $qrDescription")
                    AnalyticsHelper.logScanQrCodeRead(qrDescription)

                    onSuccess(barCode.rawValue!!)
                } else {
                    val errorMessage = "QR code is null"
                    BondLogger.logError(errorMessage)
                    onError.invoke(Throwable(activity.getString(R.string.invalid_qr_code)))
                }
            }.addOnFailureListener {
                BondLogger.logError(it)
                onError.invoke(it)
            }
    }
}
