/*
 * Styles an AppCompatButton in place as primary, secondary or negative secondary by setting its
 * text appearance and background; both secondary variants use the theme's selectable item
 * background.
 */
package io.brivenia.bondapp.shared.extensions

import android.util.TypedValue

import androidx.appcompat.widget.AppCompatButton

import io.brivenia.bondapp.R

fun AppCompatButton.primaryButton() {
    setTextAppearance(R.style.PrimaryButton_TextAppearance)
    background = context.getDrawable(R.drawable.solid_corner_dark_blue)
}

fun AppCompatButton.secondaryButton() {
    setTextAppearance(R.style.SecondaryButton_TextAppearance)
    val outValue = TypedValue()
    // Passing true resolves references, so resourceId names the drawable that the theme points at.
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}

fun AppCompatButton.negativeSecondaryButton() {
    setTextAppearance(R.style.SecondaryButton_Negative_TextAppearance)
    val outValue = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
    setBackgroundResource(outValue.resourceId)
}
