/*
 * Wraps Glide to preload images, show them in ImageViews and clear its caches. The ImageLoadable
 * overloads pick a URL for the device's density and delegate to the URL overloads. Each request
 * logs success or failure through BondLogger. Each listener returns false, so Glide still handles
 * the result itself.
 */
package io.brivenia.bondcommons.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import io.brivenia.bondcommons.extensions.runOnMainThread
import brivenia.io.bondcommons.BondLogger

object ImageLoader {
    /**
     * Passes no completion, so a caller of this overload is not told when the preload ends.
     */
    fun preloadImage(context: Context, imageLoadable: ImageLoadable, width: Int?, height: Int?, fit: Boolean = false) {
        val imageUrl = imageLoadable.getImageForDeviceDensity(context)
        preloadImage(context, imageUrl, width, height, fit)
    }

    /**
     * Warms Glide's caches at low priority. When completion is given, it runs after a success and
     * also after a failure, so it only tells the caller that the request has ended.
     */
    fun preloadImage(context: Context, url: String?, width: Int?, height: Int?, fit: Boolean = false, completion: (() -> Unit)? = null) {
        val request =
            Glide.with(context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .priority(Priority.LOW)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        val message = "Failed to preload image " + url
                        BondLogger.logError(message, e)
                        completion?.invoke()
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        val message = "Successfully preload image " + url + " | saved on: " + dataSource
                        BondLogger.logDebug(message)
                        completion?.invoke()
                        return false
                    }
                })

        // The Boolean fit picks fitCenter, and otherwise centerCrop is used. BOTTOM_CROP is not
        // available in this path.
        val requestBuilder: RequestBuilder<Drawable> = if (fit) {
            request.fitCenter()
        } else {
            request.centerCrop()
        }

        // A sized preload needs both dimensions. If either is null, Glide preloads at the source's
        // original size.
        if (width != null && height != null) {
            requestBuilder.preload(width, height)
        } else {
            requestBuilder.preload()
        }
    }

    /**
     * A null loadable gives a null URL, which the URL overload passes to Glide as is.
     */
    fun loadImage(imageView: ImageView, imageLoadable: ImageLoadable?, fallbackImageResource: Int?, fit: FitType = FitType.CENTER_CROP, circleCrop: Boolean = false) {
        val context = imageView.context
        val imageUrl = imageLoadable?.getImageForDeviceDensity(context)

        // Only FIT_CENTER sets the view's scale type. The other fits leave the scale type the view
        // already has.
        if (fit == FitType.FIT_CENTER) {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        loadImage(imageView, imageUrl, fallbackImageResource, fit, circleCrop)
    }

    /**
     * Builds one request into the view. The fallback resource loads as a thumbnail, the fit
     * chooses a transform, and an optional circle crop is added after that. When the fallback is
     * set, it also serves as the placeholder and as the image for a null URL.
     */
    fun loadImage(imageView: ImageView, imageUrl: String?, fallbackImageResource: Int? = null, fit: FitType = FitType.CENTER_CROP, circleCrop: Boolean = false) {
        val context = imageView.context

        var requestBuilder: RequestBuilder<Drawable> =
                Glide.with(context)
                    .load(imageUrl)
                    .thumbnail(Glide.with(context).load(fallbackImageResource))
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            val message = "Failed to load image " + imageUrl
                            BondLogger.logError(message, e)
                            return false
                        }

                        override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            val message = "Successfully load image " + imageUrl + " | loaded from: " + dataSource
                            BondLogger.logDebug(message)
                            return false
                        }
                    })

        requestBuilder = when (fit) {
            FitType.CENTER_CROP -> requestBuilder.centerCrop()
            FitType.FIT_CENTER -> requestBuilder.fitCenter()
            // Uses the bottom-aligned crop in place of Glide's built-in crops.
            FitType.BOTTOM_CROP -> requestBuilder.transform(BottomCropTransformation())
        }

        if (circleCrop) {
            requestBuilder = requestBuilder.apply(RequestOptions.circleCropTransform())
        }

        // The placeholder shows while loading, and fallback shows when the model is null.
        if (fallbackImageResource != null) {
            requestBuilder = requestBuilder
                .placeholder(fallbackImageResource)
                .fallback(fallbackImageResource)
        }

        requestBuilder.into(imageView)
    }

    /**
     * Both clears start without waiting. Neither is ordered against the other, and the caller gets
     * no signal when they finish.
     */
    fun clearCachedImages(context: Context) {
        // Disk cache must be cleared off the main thread, memory cache on it
        object : Thread() {
            override fun run() {
                Glide.get(context).clearDiskCache()
            }
        }.start()

        runOnMainThread {
            Glide.get(context).clearMemory()
        }
    }
}
