// Stand-in for com.google.mlkit.vision.barcode.common.Barcode (ML Kit barcode scanning): a scanned code.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final int format;

    public Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }
}
