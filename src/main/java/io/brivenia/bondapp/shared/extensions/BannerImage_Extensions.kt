package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondcommons.helpers.ImageLoadable

import brivenia.io.bondcommons.dataclasses.BannerImage

/**
 * Wraps this BannerImage as an ImageLoadable for density-based image selection.
 *
 * This allows using BannerImage with any utility that works with ImageLoadable
 * (e.g., getImageForDeviceDensity).
 *
 * Example:
 * ```
 * val banner = assetProfileImages.banner
 * val imageUrl = banner?.asImageLoadable()?.getImageForDeviceDensity(context)
 * ```
 */
fun BannerImage.asImageLoadable(): ImageLoadable = object : ImageLoadable() {
    // Each getter reads the banner on every access instead of copying its values when the wrapper
    // is created. Each call to asImageLoadable builds a new wrapper.
    override val mdpi: String? get() = this@asImageLoadable.mdpi
    override val hdpi: String? get() = this@asImageLoadable.hdpi
    override val xhdpi: String? get() = this@asImageLoadable.xhdpi
    override val xxhdpi: String? get() = this@asImageLoadable.xxhdpi
    override val xxxhdpi: String? get() = this@asImageLoadable.xxxhdpi
}
