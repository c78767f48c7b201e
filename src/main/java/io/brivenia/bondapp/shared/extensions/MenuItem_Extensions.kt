/*
 * Recolors a menu item's title by wrapping it in a SpannableString with one foreground color span
 * over its whole length.
 */
package io.brivenia.bondapp.shared.extensions

import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import androidx.annotation.ColorInt

fun MenuItem.changeTextColor(@ColorInt color: Int) {
    title = SpannableString(title).apply {
        setSpan(ForegroundColorSpan(color), 0, length, 0)
    }
}
