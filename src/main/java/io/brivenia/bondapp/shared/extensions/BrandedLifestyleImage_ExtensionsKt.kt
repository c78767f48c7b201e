/*
 * Wraps a BrandedLifestyleImage as an ImageLoadable whose getters forward density URLs from the
 * receiver. Only mdpi, hdpi and xhdpi are read, so the two highest densities always resolve to the
 * xhdpi URL, or to null when that is null.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondcommons.helpers.ImageLoadable
import brivenia.io.bondcommons.dataclasses.BrandedLifestyleImage

fun BrandedLifestyleImage.asImageLoadable(): ImageLoadable {
    return object : ImageLoadable() {
        override val mdpi: String?
            get() = this@asImageLoadable.mdpi

        override val hdpi: String?
            get() = this@asImageLoadable.hdpi

        override val xhdpi: String?
            get() = this@asImageLoadable.xhdpi

        // xxhdpi and xxxhdpi fall back to xhdpi.
        override val xxhdpi: String?
            get() = this@asImageLoadable.xhdpi

        override val xxxhdpi: String?
            get() = this@asImageLoadable.xhdpi
    }
}
