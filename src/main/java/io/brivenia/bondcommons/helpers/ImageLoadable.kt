/*
 * Holds optional image URLs for each screen density and picks the one for the device's density.
 */
package io.brivenia.bondcommons.helpers

import android.content.Context
import android.util.DisplayMetrics

abstract class ImageLoadable {
    open val hdpi: String? = null
    open val mdpi: String? = null
    open val xhdpi: String? = null
    open val xxhdpi: String? = null
    open val xxxhdpi: String? = null

    fun getImageForDeviceDensity(context: Context): String? {
        // Only exact bucket values match. Low density shares mdpi, and any other value, such as
        // 420 dpi, falls to xxxhdpi. The chosen URL can be null even when other densities are set.
        return when (context.resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_DEFAULT -> mdpi
            DisplayMetrics.DENSITY_HIGH -> hdpi
            DisplayMetrics.DENSITY_XHIGH -> xhdpi
            DisplayMetrics.DENSITY_XXHIGH -> xxhdpi

            else -> xxxhdpi
        }
    }
}
