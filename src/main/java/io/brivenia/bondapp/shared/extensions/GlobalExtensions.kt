/*
 * Posts the given lambda to the main thread's looper, to run later.
 */
package io.brivenia.bondapp.shared.extensions

import android.os.Handler
import android.os.Looper

fun runOnMainThread(method: () -> Unit) {
    Handler(Looper.getMainLooper()).post { method() }
}
