/*
 * Reads Parcelable and Serializable extras through the type-checked getters on API 33 and later,
 * and through the deprecated untyped getters on older releases.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import java.io.Serializable

fun <T: Parcelable?> Intent.getParcelable(name: String?, clazz: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(name, clazz)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(name)
    }
}

inline fun <reified T : Serializable> Intent.getSerializable(name: String?): T? {
    return if (Build.VERSION.SDK_INT >= 33) {
        getSerializableExtra(name, T::class.java)
    } else {
        // as? yields null rather than throwing when the stored extra is not a T.
        @Suppress("DEPRECATION") getSerializableExtra(name) as? T
    }
}
