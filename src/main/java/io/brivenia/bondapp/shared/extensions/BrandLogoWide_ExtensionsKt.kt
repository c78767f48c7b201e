/*
 * Adapts a BrandLogoWide to ImageLoadable through an anonymous subclass. Its five density getters
 * forward to the matching receiver fields and read them on every access instead of copying them.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondcommons.helpers.ImageLoadable
import brivenia.io.bondcommons.dataclasses.BrandLogoWide

fun BrandLogoWide.asImageLoadable(): ImageLoadable {
    return object : ImageLoadable() {
        override val mdpi: String?
            get() = this@asImageLoadable.mdpi

        override val hdpi: String?
            get() = this@asImageLoadable.hdpi

        override val xhdpi: String?
            get() = this@asImageLoadable.xhdpi

        override val xxhdpi: String?
            get() = this@asImageLoadable.xxhdpi

        override val xxxhdpi: String?
            get() = this@asImageLoadable.xxxhdpi
    }
}
