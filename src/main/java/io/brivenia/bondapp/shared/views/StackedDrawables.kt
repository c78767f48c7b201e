/*
 * Draws up to two icons inside one square, each shrunk by iconScale and pushed toward opposite
 * corners so that they overlap diagonally. fromDeviceTypes builds the layers, and onBoundsChange
 * lays them out through placeIcons, so callers never set layer sizes.
 */
package io.brivenia.bondapp.shared.views

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import io.brivenia.bondapp.shared.extensions.iconOutlinedImageResource
import kotlin.math.floor
import kotlin.math.roundToInt
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.toArrayList

/**
 * Overlays multiple images within the same rect, offset from each other
 *
 * Images are redrawn whenever rect changes,
 * so drawable sizes need not be specified
 *
 * @param iconScale scale icon down, helps with showing if they are stacked
 */
class StackedDrawables(layers: Array<Drawable>, private val iconScale: Double = 0.7) :
    LayerDrawable(layers) {

    companion object {
        /**
         * Uses only the first two types and repeats a single type to ask for two layers. It drops
         * types whose drawable fails to load, then reverses the order so the first type becomes
         * the last layer, which is drawn on top. An empty list gives null.
         */
        fun fromDeviceTypes(deviceTypes: List<DeviceType>, context: Context): StackedDrawables? {
            return deviceTypes.chunked(2)
                .firstOrNull()
                ?.toArrayList()
                ?.let { osList ->
                    if (osList.size == 1) osList.add(osList.first())
                    osList.mapNotNull { deviceType ->
                        context.getDrawable(deviceType.iconOutlinedImageResource)
                    }
                        .toArrayList()
                        .reversed()
                        .toTypedArray()
                        .let { drawables ->
                            StackedDrawables(drawables)
                        }
                }
        }
    }

    private var shouldPlaceIcons = true

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)

        // After each placement, the next bounds change only re-arms the flag, so placement runs on
        // every other change.
        if (shouldPlaceIcons) {
            placeIcons()
        } else {
            shouldPlaceIcons = true
        }
    }

    private fun placeIcons() {
        shouldPlaceIcons = false

        val dim = copyBounds().width()
        val width = floor(dim * iconScale).roundToInt()
        // Example: bounds 100 wide with scale 0.7 give 70 px layers and an inset of 29. Layer 0 is
        // inset from the left and bottom, so it sits top-right; layer 1 is inset from the top and
        // right, so it sits bottom-left.
        val insetIn = dim - width - 1
        val insetOut = 0

        val layers = numberOfLayers

        for (ii in 0 until layers) {
            setLayerSize(ii, width, width)
            setLayerGravity(ii, Gravity.CENTER)
            // insets: left, top, right, bottom
            when (ii) {
                0   -> setLayerInset(ii, insetIn, insetOut, insetOut, insetIn)
                1   -> setLayerInset(ii, insetOut, insetIn, insetIn, insetOut)
            }
        }

        invalidateSelf()
    }
}
