/*
 * Context helpers for building styled text from resources and for loading tinted drawables.
 * getText formats a string resource by passing both the template and the arguments through HTML,
 * so spans in either survive while plain text is escaped.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spanned
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Format arguments are HTML-escaped before formatting to prevent HTML injection.
 *
 * Returned CharSequences are trimmed of extraneous trailing whitespace and line feeds introduced by Html parsing.
 */
fun Context.getText(@StringRes resId: Int, vararg formatArgs: Any): CharSequence {
    val fmtArgs = formatArgs.map {
        when (it) {
            is Spanned -> Html.toHtml(it, Html.FROM_HTML_MODE_LEGACY)
            is CharSequence -> Html.escapeHtml(it)
            else -> it
        }
    }.toTypedArray()
    // Inside this extension, getText(resId) resolves to Context's member method, because members
    // take priority over extensions, so this is not a recursive call.
    val text = getText(resId)
    val checkedText = if (text is Spanned) Html.toHtml(text, Html.FROM_HTML_MODE_LEGACY) else Html.escapeHtml(text)
    val formatted = String.format(checkedText, *fmtArgs)
    val result = Html.fromHtml(formatted, Html.FROM_HTML_MODE_LEGACY)
    // trim removes the trailing line breaks that fromHtml produces from the paragraph markup
    // emitted by toHtml.
    return result.trim()
}

fun Context.getDrawableWithColor(
    @DrawableRes drawableRes: Int,
    @ColorRes colorRes: Int
): Drawable? {
    val drawable = ContextCompat.getDrawable(this, drawableRes)
    val color = ContextCompat.getColor(this, colorRes)

    drawable?.setTint(color)

    return drawable
}
