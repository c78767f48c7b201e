/*
 * Converts a dimension resource from pixels back to dp using the display density.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.res.Resources
import androidx.annotation.DimenRes

fun Resources.getDimensionInDp(@DimenRes resId: Int): Int {
    val density = this.displayMetrics.density
    val resourceDimen = this.getDimension(resId)

    // The division truncates toward zero; for example, 25px at density 2.0 gives 12.
    return (resourceDimen / density).toInt()
}
