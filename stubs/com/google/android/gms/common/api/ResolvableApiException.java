// Stand-in for com.google.android.gms.common.api.ResolvableApiException (Play services base): a
// failure the user could resolve in a system dialog. The location stand-in never fails this way.
package com.google.android.gms.common.api;

import android.app.Activity;

public class ResolvableApiException extends Exception {
    public ResolvableApiException(String message) {
        super(message);
    }

    /**
     * Does nothing here, whereas Play services starts the resolution.
     */
    public void startResolutionForResult(Activity activity, int requestCode) {
    }
}
