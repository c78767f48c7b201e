package io.brivenia.bondapp.shared.helpers

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/** The English rendering of a string resource, regardless of the current locale. */
fun Context.englishString(@StringRes resId: Int): String {
    // This copies the current configuration instead of editing it, so the receiver's own resources
    // keep their locale.
    val englishResources = Configuration(resources.configuration)
        .apply { setLocale(Locale.ENGLISH) }
        .let { createConfigurationContext(it) }
    return englishResources.getString(resId)
}
