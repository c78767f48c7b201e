/*
 * Chooses how ImageLoader scales an image into its view.
 */
package io.brivenia.bondcommons.helpers

enum class FitType {
    CENTER_CROP,
    FIT_CENTER,
    BOTTOM_CROP
}
