// Stand-in for com.google.android.gms.common.moduleinstall.ModuleInstallResponse (Play services base).
package com.google.android.gms.common.moduleinstall;

public class ModuleInstallResponse {
    ModuleInstallResponse() {
    }

    public boolean areModulesAlreadyInstalled() {
        return true;
    }
}
