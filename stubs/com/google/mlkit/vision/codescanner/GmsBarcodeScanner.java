// Stand-in for com.google.mlkit.vision.codescanner.GmsBarcodeScanner (Play services code scanner).
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner implements OptionalModuleApi {
    private final int format;

    GmsBarcodeScanner(int format) {
        this.format = format;
    }

    /**
     * Opens no camera: GmsBarcodeScanning.takeNextScan supplies the value, and null gives a
     * canceled task.
     */
    public Task<Barcode> startScan() {
        String rawValue = GmsBarcodeScanning.takeNextScan();
        return rawValue == null ? Tasks.forCanceled() : Tasks.forResult(new Barcode(rawValue, format));
    }
}
