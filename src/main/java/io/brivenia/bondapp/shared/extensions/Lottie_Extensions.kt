/*
 * Applies Lottie compositions to an animation view, either directly or from a Single. The Single
 * is loaded on the computation scheduler, and its composition is applied back on the main thread
 * at the requested progress.
 */
package io.brivenia.bondapp.shared.extensions

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import brivenia.io.bondcommons.BondLogger

fun LottieAnimationView.showComposition(composition: LottieComposition, progress: Float = 0f) {
    setComposition(composition)
    setProgress(progress)
}

/**
 * The caller must hold and dispose the returned Disposable. Disposing it before the Single emits
 * skips the view update. Load errors are reported through BondLogger and not rethrown.
 */
fun LottieAnimationView.showCompositionAsync(compositionSingle: Single<LottieComposition>, progress: Float = 0f): Disposable =
    compositionSingle
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            showComposition(it, progress)
        }, {
            BondLogger.reportError(it)
        })
