/*
 * Inflates a layout with this group as parent for layout params, and attaches it only when
 * attachToRoot is true.
 */
package io.brivenia.bondcommons.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
