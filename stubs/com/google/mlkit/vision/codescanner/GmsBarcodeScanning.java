// Stand-in for com.google.mlkit.vision.codescanner.GmsBarcodeScanning (Play services code scanner):
// there is no camera; a scan returns the value a test gave with setNextScan (once), else it is
// canceled, as when the user closes the scanner.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanning {
    private static String nextRawValue;

    private GmsBarcodeScanning() {
    }

    public static GmsBarcodeScanner getClient(Context context) {
        // Reports FORMAT_QR_CODE; Play services' default scanner accepts every barcode format.
        return new GmsBarcodeScanner(Barcode.FORMAT_QR_CODE);
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner(options.format);
    }

    /** The raw value the next scan reads (as a code of the scanner's format); null for none. */
    public static synchronized void setNextScan(String rawValue) {
        nextRawValue = rawValue;
    }

    static synchronized String takeNextScan() {
        String rawValue = nextRawValue;
        nextRawValue = null;
        return rawValue;
    }
}
