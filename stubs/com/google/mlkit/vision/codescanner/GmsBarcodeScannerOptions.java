// Stand-in for com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions (Play services code scanner).
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    final int format;

    private GmsBarcodeScannerOptions(int format) {
        this.format = format;
    }

    public static class Builder {
        private int format;

        /**
         * Takes one format; ML Kit's builder also accepts more formats and combines them.
         */
        public Builder setBarcodeFormats(int format) {
            this.format = format;
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(format);
        }
    }
}
