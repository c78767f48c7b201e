/*
 * A Glide bitmap transformation that scales an image to cover the requested size and crops it,
 * keeping the horizontal center and the bottom edge. Glide calls transform with a bitmap pool and
 * draws into a target from that pool. The fixed ID as the disk cache key, equals and the constant
 * hash code make Glide treat every instance as one and the same transformation.
 */
package io.brivenia.bondcommons.helpers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import kotlin.math.max

class BottomCropTransformation : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // A source with zero size is returned unchanged, which also keeps the ratios below from
        // dividing by zero.
        if (toTransform.width == 0 || toTransform.height == 0) {
            return toTransform
        }

        val sourceWidth = toTransform.width.toFloat()
        val sourceHeight = toTransform.height.toFloat()

        val targetWidth = outWidth.toFloat()
        val targetHeight = outHeight.toFloat()

        // The larger ratio makes the scaled image cover both target dimensions, and the overflow
        // gets cropped. For example, 200x100 into 100x100 gives max(0.5, 1) = 1, so the width
        // overflows and dx is -50.
        val scale = max(targetWidth / sourceWidth, targetHeight / sourceHeight)

        val bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val matrix = Matrix()
        matrix.setScale(scale, scale)

        // Center horizontally, align to the bottom vertically
        val dx = (targetWidth - sourceWidth * scale) / 2
        // For a 100x200 source into 100x100, scale is 1, dx is 0 and dy is -100, so the top half
        // is cut off and the bottom stays.
        val dy = targetHeight - sourceHeight * scale

        matrix.postTranslate(dx, dy)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        canvas.drawBitmap(toTransform, matrix, paint)

        return bitmap
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
    }

    override fun equals(other: Any?): Boolean {
        return other is BottomCropTransformation
    }

    /**
     * A constant hash agrees with equals, which treats all instances as equal.
     */
    override fun hashCode(): Int = 1084673589

    companion object {
        private const val ID = "com.example.BottomCropTransformation"
        private val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}
