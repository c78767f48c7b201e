/*
 * Joins a collection into a SpannableStringBuilder, so elements with spans keep their styling.
 */
package io.brivenia.bondapp.shared.extensions

import android.text.SpannableStringBuilder

fun <E> Collection<E>.joinToCharSequence(
    separator: CharSequence = "",
    transform: ((E) -> CharSequence)? = null
): CharSequence = joinTo(SpannableStringBuilder(), separator, transform = transform)
