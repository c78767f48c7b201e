/*
 * Queues a block on the main looper, so it runs later, even when called from there.
 */
package io.brivenia.bondcommons.extensions

import android.os.Handler
import android.os.Looper

fun runOnMainThread(method: () -> Unit) {
    val mainHandler = Handler(Looper.getMainLooper())

    mainHandler.post {
        method.invoke()
    }
}
