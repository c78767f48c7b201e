/*
 * Wraps Glide to warm its disk cache ahead of display, load URLs into image views with an optional
 * fallback drawable, and clear cached images. Each ImageLoadable overload resolves the
 * density-specific URL and delegates to the URL overload. Both request paths log success and
 * failure through BondLogger. In both, the fit flag picks fitCenter over centerCrop.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import io.brivenia.bondapp.shared.extensions.runOnMainThread
import brivenia.io.bondcommons.BondLogger

object ImageLoader {

    fun preloadImage(context: Context, imageLoadable: ImageLoadable, width: Int?, height: Int?, fit: Boolean = false) {
        preloadImage(context, imageLoadable.getImageForDeviceDensity(context), width, height, fit)
    }

    fun preloadImage(
        context: Context,
        url: String?,
        width: Int?,
        height: Int?,
        fit: Boolean = false
    ) {
        // DATA caches only the original downloaded bytes, so a later load at any size can decode
        // from disk. Low priority lets visible loads go first.
        Glide.with(context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .priority(Priority.LOW)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    BondLogger.logError("Failed to preload image $url", e)
                    // Returning false leaves Glide's normal handling in place, so failure and
                    // success still reach the target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    BondLogger.logDebug("Successfully preload image $url | saved on: $dataSource")
                    return false
                }
            })
            .apply {
                if (fit) {
                    fitCenter()
                } else {
                    centerCrop()
                }
            }.apply {
                // A size is used only when both dimensions are known. Otherwise Glide preloads at
                // the image's original size.
                if (width != null && height != null) {
                    preload(width, height)
                } else {
                    preload()
                }
            }
    }

    fun loadImage(
        imageView: ImageView,
        imageLoadable: ImageLoadable?,
        fallbackImageResource: Int?,
        fit: Boolean = false
    ) {
        // A null imageLoadable gives a null URL. Glide then shows the fallback drawable when one
        // is set.
        loadImage(imageView, imageLoadable?.getImageForDeviceDensity(imageView.context), fallbackImageResource, fit)
    }

    fun loadImage(imageView: ImageView, imageUrl: String?, fallbackImageResource: Int?, fit: Boolean = false) {
        val context = imageView.context
        DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
        Glide.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    BondLogger.logError("Failed to load image $imageUrl", e)
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    BondLogger.logDebug("Successfully load image $imageUrl | loaded from: $dataSource")
                    return false
                }
            })
            .apply {
                if (fit) {
                    fitCenter()
                } else {
                    centerCrop()
                }
            }.apply {
                // One resource serves as the placeholder while loading and as the fallback for a
                // null URL. With no resource, neither is set.
                if (fallbackImageResource != null) {
                    placeholder(fallbackImageResource)
                        .fallback(fallbackImageResource)
                }
            }
            .into(imageView)
    }

    fun clearCachedImages(context: Context) {
        // Glide requires clearDiskCache off the main thread and clearMemory on it, hence the
        // separate thread and the posted call. The two steps run independently, with no order
        // between them.
        val thread = Thread { Glide.get(context).clearDiskCache() }
        thread.start()
        runOnMainThread { Glide.get(context).clearMemory() }
    }
}
