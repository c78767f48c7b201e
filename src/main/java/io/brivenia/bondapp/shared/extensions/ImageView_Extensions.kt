package io.brivenia.bondapp.shared.extensions

import android.widget.ImageView
import androidx.annotation.DrawableRes
import io.brivenia.bondapp.shared.pokos.ImageSource

/**
 *  Actively set the image resource to null if needed.
 */
fun ImageView.setImageResource(@DrawableRes resource: Int?) {
    // Null clears the view, so the previous image does not stay shown.
    if (resource != null) {
        setImageResource(resource)
    } else {
        setImageDrawable(null)
    }
}

/**
 * Actively set the image drawable to null if needed, otherwise load the given `ImageSource`
 * into this view.
 */
fun ImageView.setImageSource(imageSource: ImageSource?) {
    // A null source clears the drawable, and otherwise the source loads itself into the view.
    if (imageSource != null) {
        imageSource.loadInImageView(this)
    } else {
        setImageDrawable(null)
    }
}
