/*
 * Crossfades two views at once, fading one out and the other in over 300 ms each.
 */
package io.brivenia.bondapp.shared.helpers

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

object AnimationHelper {
    fun crossfade(
        viewToHide: View,
        viewToShow: View,
        finalAlpha: Float = 1f
    ) {
        // Fade out the current view
        viewToHide.animate()
            .alpha(0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                // The view becomes GONE only after its fade ends, so it stops taking layout space
                // without vanishing abruptly.
                override fun onAnimationEnd(animation: Animator) {
                    viewToHide.visibility = View.GONE
                }
            })

        // Fade in the new view
        viewToShow.alpha = 0f
        viewToShow.visibility = View.VISIBLE
        // Clearing the listener stops one left from an earlier crossfade from hiding this view
        // once it appears.
        viewToShow.animate()
            .alpha(finalAlpha)
            .setDuration(300)
            .setListener(null)
    }
}
