/*
 * Collects the density-matched image URLs of an asset profile.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context

import brivenia.io.bondcommons.dataclasses.AssetProfileImages

/**
 * The order is banner, logo, lifestyle image, then wide logo; missing images and null lookups are
 * dropped, so the list may be empty.
 */
fun AssetProfileImages.allUrls(context: Context): List<String> =
    listOfNotNull(
        banner?.asImageLoadable()?.getImageForDeviceDensity(context),
        logo?.asImageLoadable()?.getImageForDeviceDensity(context),
        brandedLifestyleImage?.asImageLoadable()?.getImageForDeviceDensity(context),
        logoWideImage?.asImageLoadable()?.getImageForDeviceDensity(context)
    )
