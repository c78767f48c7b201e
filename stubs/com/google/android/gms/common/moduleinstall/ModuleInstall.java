// Stand-in for com.google.android.gms.common.moduleinstall.ModuleInstall (Play services base).
package com.google.android.gms.common.moduleinstall;

import android.content.Context;

public class ModuleInstall {
    private ModuleInstall() {
    }

    /**
     * Ignores the context, which the Play services client is built on.
     */
    public static ModuleInstallClient getClient(Context context) {
        return new ModuleInstallClient();
    }
}
