/*
 * Picks the plural string for a quantity, fills in the format arguments, and turns the HTML markup
 * in the result into styled text.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.res.Resources
import androidx.annotation.PluralsRes
import androidx.core.text.HtmlCompat

fun Resources.getQuantityText(@PluralsRes id: Int, quantity: Int, vararg formatArgs: Any): CharSequence {
    val formattedString = getQuantityString(id, quantity, *formatArgs)
    // Compact mode separates block elements with single line breaks rather than blank lines.
    return HtmlCompat.fromHtml(formattedString, HtmlCompat.FROM_HTML_MODE_COMPACT)
}
