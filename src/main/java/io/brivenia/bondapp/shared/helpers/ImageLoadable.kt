/*
 * Subclasses override the URL for each screen density bucket, and the base class picks the one
 * matching the device.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import android.util.DisplayMetrics

abstract class ImageLoadable {
    open val xxxhdpi: String? = null
    open val xxhdpi: String? = null
    open val xhdpi: String? = null
    open val hdpi: String? = null
    open val mdpi: String? = null

    fun getImageForDeviceDensity(context: Context): String? {
        // Matching is exact. Low and medium both use mdpi. Any other value, such as tvdpi (213) or
        // 420, falls to xxxhdpi. The result is null when the chosen variant is not overridden.
        return when (context.resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM -> mdpi
            DisplayMetrics.DENSITY_HIGH -> hdpi
            DisplayMetrics.DENSITY_XHIGH -> xhdpi
            DisplayMetrics.DENSITY_XXHIGH -> xxhdpi
            else -> xxxhdpi
        }
    }
}
