package io.brivenia.bondapp.shared.extensions

import android.widget.TextView
import androidx.appcompat.widget.Toolbar

/**
 * Takes the color of the first text view in the toolbar.
 *
 * @return color the color of the first TextView found in this ToolBar
 */
fun Toolbar.getTileTextColor(): Int? {
    // Only direct children are scanned, in index order. Returns null when none is a TextView.
    return (0 until this.childCount)
        .mapNotNull { i -> this.getChildAt(i) as? TextView }
        .firstOrNull()?.currentTextColor
}
