// Stand-in for com.google.android.gms.common.moduleinstall.ModuleInstallRequest (Play services base).
package com.google.android.gms.common.moduleinstall;

import com.google.android.gms.common.api.OptionalModuleApi;

public class ModuleInstallRequest {
    private ModuleInstallRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Ignores the API, so the request names none.
         */
        public Builder addApi(OptionalModuleApi api) {
            return this;
        }

        public ModuleInstallRequest build() {
            return new ModuleInstallRequest();
        }
    }
}
