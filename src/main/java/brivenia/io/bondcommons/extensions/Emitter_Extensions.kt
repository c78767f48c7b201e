/*
 * Guards RxJava emitter calls so that each signal is passed on only while the emitter is not
 * disposed, and otherwise logs a warning through BondLogger instead of emitting. Every helper
 * repeats the same check-then-emit shape, one per value or terminal signal of Observable, Maybe,
 * Single and Completable emitters. When logTag is omitted, it is built as "file:line" from the top
 * frame of a new Throwable's stack trace, taken where that default is evaluated.
 */
package brivenia.io.bondcommons.extensions

import io.reactivex.CompletableEmitter
import io.reactivex.MaybeEmitter
import io.reactivex.ObservableEmitter
import io.reactivex.SingleEmitter

import brivenia.io.bondcommons.BondLogger

fun <T : Any> ObservableEmitter<T>.onNextNotDisposed(
  value: T,
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  // After dispose the value is dropped, not queued or retried; only the warning records it.
  if (!isDisposed) {
    onNext(value)
  } else {
    // The message embeds the value through its toString.
    BondLogger.logWarning("ObservableEmitter is disposed, not emitting value: $value", logTag)
  }
}

fun <T : Any> ObservableEmitter<T>.onCompleteNotDisposed(
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onComplete()
  } else {
    BondLogger.logWarning("ObservableEmitter is disposed, not emitting onComplete", logTag)
  }
}

fun <T : Any> ObservableEmitter<T>.onErrorNotDisposed(
  error: Throwable,
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onError(error)
  } else {
    // Here the error is only logged, not rethrown or sent elsewhere.
    BondLogger.logWarning("ObservableEmitter is disposed, not emitting error: $error", logTag)
  }
}

/**
 * A Maybe ends with one of onSuccess, onComplete or onError, so each gets its own guarded helper.
 */
fun <T : Any> MaybeEmitter<T>.onSuccessNotDisposed(
  value: T,
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onSuccess(value)
  } else {
    BondLogger.logWarning("MaybeEmitter is disposed, not emitting value: $value", logTag)
  }
}

fun <T : Any> MaybeEmitter<T>.onCompleteNotDisposed(
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onComplete()
  } else {
    BondLogger.logWarning("MaybeEmitter is disposed, not emitting onComplete", logTag)
  }
}

fun <T : Any> MaybeEmitter<T>.onErrorNotDisposed(
  error: Throwable,
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onError(error)
  } else {
    BondLogger.logWarning("MaybeEmitter is disposed, not emitting error: $error", logTag)
  }
}

/**
 * Single has no onComplete, so only success and error are guarded.
 */
fun <T : Any> SingleEmitter<T>.onSuccessNotDisposed(
  value: T,
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onSuccess(value)
  } else {
    BondLogger.logWarning("SingleEmitter is disposed, not emitting value: $value", logTag)
  }
}

fun <T : Any> SingleEmitter<T>.onErrorNotDisposed(
  error: Throwable,
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onError(error)
  } else {
    BondLogger.logWarning("SingleEmitter is disposed, not emitting error: $error", logTag)
  }
}

/**
 * Completable carries no value, so its helpers take only an error or nothing.
 */
fun CompletableEmitter.onErrorNotDisposed(
  error: Throwable,
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onError(error)
  } else {
    BondLogger.logWarning("CompletableEmitter is disposed, not emitting error: $error", logTag)
  }
}

fun CompletableEmitter.onCompleteNotDisposed(
  logTag: String = Throwable().stackTrace[0].run { "$fileName:$lineNumber" },
) {
  if (!isDisposed) {
    onComplete()
  } else {
    BondLogger.logWarning("CompletableEmitter is disposed, not emitting onComplete", logTag)
  }
}
