/*
 * Describes where an image comes from (a resource id, a Drawable, an ImageLoadable or a URL
 * string), along with an optional size in dp. It applies that image to an ImageView. Each
 * subclass's loadInImageView first resizes the view, then hands the image to setImageResource,
 * setImageDrawable or ImageLoader.loadImage. Equality is layered: each subclass compares its own
 * fields, then calls super.equals to compare the shared dp sizes.
 */
package io.brivenia.bondapp.shared.pokos

import android.widget.ImageView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.helpers.ImageLoadable
import io.brivenia.bondcommons.helpers.ImageLoader

sealed class ImageSource(
    val imageWidthInDP: Int? = null,
    val imageHeightInDp: Int? = null
) {

    abstract fun loadInImageView(imageView: ImageView)

    protected fun setImageSize(imageView: ImageView) {
        // The size is applied only when both dimensions are given, and setting just one leaves the
        // view's layout params untouched.
        if (imageHeightInDp==null || imageWidthInDP==null) return
        imageView.layoutParams.height = imageHeightInDp.dpToPx().toInt()
        imageView.layoutParams.width = imageWidthInDP.dpToPx().toInt()
        // The layout params are changed in place, so a layout pass is requested for the new size
        // to take effect.
        imageView.requestLayout()
    }

    class DrawableResource(
        val res: Int?,
        imageWidthInDP: Int? = null,
        imageHeightInDp: Int? = null
    )
        : ImageSource(imageWidthInDP, imageHeightInDp) {

        override fun loadInImageView(imageView: ImageView) {
            setImageSize(imageView)
            imageView.setImageResource(res)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            // The safe cast returns false for null or any other subclass and smart-casts other for
            // the field comparison below.
            other as? DrawableResource ?: return false

            if (res != other.res) return false

            // Falls through to the base equals, which compares the dp width and height.
            return super.equals(other)
        }
    }

    class Drawable(
        val drawable: android.graphics.drawable.Drawable?,
        imageWidthInDP: Int? = null,
        imageHeightInDp: Int? = null
    ):ImageSource(imageWidthInDP, imageHeightInDp) {
        override fun loadInImageView(imageView: ImageView) {
            setImageSize(imageView)
            imageView.setImageDrawable(drawable)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            other as? Drawable ?: return false

            if (drawable != other.drawable) return false

            return super.equals(other)
        }
    }

    class Loadable(
        val loadable: ImageLoadable?,
        val fallbackImageResource: Int?,
        val fit: FitType = FitType.CENTER_CROP,
        imageWidthInDP: Int? = null,
        imageHeightInDp: Int? = null
    ): ImageSource(imageWidthInDP, imageHeightInDp) {
        override fun loadInImageView(imageView: ImageView) {
            setImageSize(imageView)
            ImageLoader.loadImage(imageView, loadable, fallbackImageResource, fit)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            other as? Loadable ?: return false

            if (loadable != other.loadable) return false
            if (fallbackImageResource != other.fallbackImageResource) return false
            if (fit != other.fit) return false

            return super.equals(other)
        }
    }

    class Url(
        val url: String?,
        val fallbackImageResource: Int? = R.drawable.ic_other,
        val fit: FitType = FitType.CENTER_CROP,
        imageWidthInDP: Int? = null,
        imageHeightInDp:Int? = null
    ): ImageSource(imageWidthInDP, imageHeightInDp){
        override fun loadInImageView(imageView: ImageView) {
            setImageSize(imageView)
            ImageLoader.loadImage(imageView, url, fallbackImageResource, fit)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            other as? Url ?: return false

            if (url != other.url) return false
            if (fallbackImageResource != other.fallbackImageResource) return false
            if (fit != other.fit) return false

            return super.equals(other)
        }
    }

    /**
     * Compares only the two dp sizes, so subclasses must check their own fields before calling
     * this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        other as? ImageSource ?: return false

        if (imageHeightInDp != other.imageHeightInDp) return false
        if (imageWidthInDP != other.imageWidthInDP) return false

        return true
    }
}
