package io.brivenia.bondapp.shared.extensions

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.viewbinding.ViewBinding

/**
 * Recursively inspects all the views of the [ViewGroup] and dis/en-ables them by the given flag.
 */
fun ViewGroup.enableAllChildren(enabled: Boolean) {
    (0 until childCount).forEach {
        // Only descendants change; the receiver's own enabled state is left as it is.
        getChildAt(it).apply {
            isEnabled = enabled
            if (this is ViewGroup) {
                enableAllChildren(enabled)
            }
        }
    }
}

/**
 * Return a binding of type [V] for this [ViewGroup].
 */
inline fun <reified V : ViewBinding> ViewGroup.toBinding(): V {
    // V must declare a static inflate(LayoutInflater, ViewGroup, boolean), otherwise getMethod
    // throws NoSuchMethodException.
    val inflateMethod = V::class.java.getMethod(
        "inflate",
        LayoutInflater::class.java,
        ViewGroup::class.java,
        Boolean::class.java
    )

    // The receiver is null because inflate is static. Passing false keeps the inflated view out of
    // this group.
    return inflateMethod.invoke(
        null,
        LayoutInflater.from(context),
        this,
        false
    ) as V
}
