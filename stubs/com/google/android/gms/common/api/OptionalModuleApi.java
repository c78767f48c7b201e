// Stand-in for com.google.android.gms.common.api.OptionalModuleApi (Play services base): an API whose
// module can be installed on demand.
package com.google.android.gms.common.api;

public interface OptionalModuleApi {
}
