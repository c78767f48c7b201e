/*
 * Extensions that show and tint Lottie animations on a LottieAnimationView. showCompositionAsync
 * waits for a composition off the main thread, then passes it to showComposition on the main
 * thread. changeLayersColor sets one color filter on all layers through a wildcard key path, and
 * removeColorFilter clears that filter through the same key path.
 */
package io.brivenia.bondcommons.extensions

import android.graphics.ColorFilter
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import brivenia.io.bondcommons.BondLogger

fun LottieAnimationView.showComposition(composition: LottieComposition, progress: Float = 0f, frame: Int? = null) {
    enableMergePathsForKitKatAndAbove(true)
    setCacheComposition(true)
    setComposition(composition)
    // Progress is set first, so a non-null frame then takes over from it.
    setProgress(progress)
    frame?.let { setFrame(it) }
}

fun LottieAnimationView.showCompositionAsync(compositionSingle: Single<LottieComposition>, progress: Float = 0f, frame: Int? = null): Disposable {
    // Each attempt gets one second. A timeout or an error resubscribes up to six more times, which
    // makes up to seven attempts before the error goes to BondLogger. The caller owns the returned
    // Disposable.
    return compositionSingle
        .timeout(1, TimeUnit.SECONDS)
        .retry(6)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe (
            { composition ->
                    showComposition(composition, progress, frame)
            },
            { e ->
                BondLogger.reportError(e)
            }
        )
}

fun LottieAnimationView.changeLayersColor(@ColorRes colorRes: Int) {
    val color = ContextCompat.getColor(context, colorRes)
    val filter = SimpleColorFilter(color)

    // The ** key path matches every layer and all nested content.
    val keyPath = KeyPath("**")
    val callback = LottieValueCallback<ColorFilter>(filter)
    addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback)
}

fun LottieAnimationView.removeColorFilter() {
    val keyPath = KeyPath("**")
    // A callback with a null value takes the place of the earlier filter, so the layers show their
    // own colors again.
    val callback = LottieValueCallback<ColorFilter>(null)
    addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback)
}
