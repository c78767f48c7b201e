package io.brivenia.bondapp.modules.remote.settings

import android.app.Activity

import androidx.viewbinding.ViewBinding

import io.brivenia.bondapp.databinding.ActivityGenericListCollapsableBinding

import kotlin.jvm.functions.Function0

/**
 * Each invoke inflates new bindings from the activity's layout inflater; no binding is cached or
 * reused between calls.
 */
class DeviceSettingsActivityBindingInitializer(
    private val activity: Activity
) : Function0<ViewBinding> {
    override fun invoke(): ViewBinding {
        // The first inflated binding is discarded; only the second one is returned.
        ActivityGenericListCollapsableBinding.inflate(activity.layoutInflater)
        return ActivityGenericListCollapsableBinding.inflate(activity.layoutInflater)
    }
}
