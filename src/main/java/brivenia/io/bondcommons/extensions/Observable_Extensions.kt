/*
 * RxJava helpers that retry a failed stream after a fixed delay, poll a two-way status until it
 * settles, put a timeout on the first item only, and drop null mappings. Each retry helper follows
 * the same pattern. retryWhen receives the stream of errors, and each error is mapped either to a
 * timer, which resubscribes after the delay, or to an error, which ends the stream.
 * waitForTwoWayStatus turns any response whose status carries an error into a stream error, then
 * hands it to retryAfterIf with one-second delays.
 */
package brivenia.io.bondcommons.extensions

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BondResponse
import brivenia.io.bondcommons.enums.BondTwoWayStatus
import brivenia.io.bondcommons.exceptions.BondResponseException

/**
 * With times set, each error increments a counter created per subscription. Errors number 0 to
 * times-1 that pass condition trigger a resubscribe after the delay, and a null condition passes
 * every error. So times=3 allows three retries, and the fourth error is emitted downstream.
 */
fun <T> Observable<T>.retryAfter(delay: Long, unit: TimeUnit, times: Int? = null, condition: ((Throwable) -> Boolean)? = null): Observable<T> {
    return if (times != null) {
        this.retryWhen { errorEmitter ->
            val count = AtomicInteger(0)
            errorEmitter.flatMap { throwable ->
                if (count.getAndIncrement() < times && (condition?.invoke(throwable) ?: true)) {
                    Observable.timer(delay, unit)
                } else {
                    Observable.error(throwable)
                }
            }
        }
    } else {
        // Without times, every error schedules a resubscribe and condition is ignored, so retries
        // never stop.
        this.retryWhen { throwable: Observable<Throwable> ->
            throwable.flatMap {
                Observable.timer(delay, unit)
            }
        }
    }
}

/**
 * Uses the same counting and condition rules as the Observable version, but Completable.retryWhen
 * supplies a Flowable of errors, so the timers and errors are Flowables.
 */
fun Completable.retryAfter(delay: Long, unit: TimeUnit, times: Int? = null, condition: ((Throwable) -> Boolean)? = null): Completable {
    return if (times != null) {
        this.retryWhen { errorEmitter ->
            val count = AtomicInteger(0)
            errorEmitter.flatMap { throwable ->
                if (count.getAndIncrement() < times && (condition?.invoke(throwable) ?: true)) {
                    Flowable.timer(delay, unit)
                } else {
                    Flowable.error(throwable)
                }
            }
        }
    } else {
        this.retryWhen { throwable: Flowable<Throwable> ->
            throwable.flatMap {
                Flowable.timer(delay, unit)
            }
        }
    }
}

/**
 * Unlike retryAfter, a true condition stops retrying, and the delay is always in milliseconds.
 */
fun <T> Observable<T>.retryAfterIf(delay: Long, times: Int? = null, condition: (Throwable) -> Boolean): Observable<T> {
    return this.retryWhen { errorEmitter ->
        val retryCounter = AtomicInteger(0)
        errorEmitter.flatMap { error ->
            when {
                // A true condition means the error is final and is passed on without retrying
                condition.invoke(error) -> { Observable.error<Long>(error) }
                // The counter only advances when condition is false. With times=6, errors 0 to 5
                // retry and the seventh becomes the TIMEOUT error, or the original error if
                // TIMEOUT has none. A null times never times out.
                times?.let { retryCounter.getAndIncrement() >= times } ?: run{
                    false
                } -> {
                    Observable.error<Long>(BondTwoWayStatus.TIMEOUT.error ?: error)
                }
                else -> {
                    BondLogger.logDebug("Two Way Status retry Count ${retryCounter.get()} with status $error")
                    Observable.timer(delay, TimeUnit.MILLISECONDS)
                }
            }
        }
    }
}

fun Observable<BondResponse>.waitForTwoWayStatus(repositoryName: String, longWait: Boolean): Observable<BondResponse> {
    // The wait value doubles as the retry count at a one-second delay, giving about 18 or 6
    // seconds of polling. Each retry resubscribes to the upstream.
    val waitSeconds = if (longWait) 18 else 6

    return this
        .flatMap { bondResponse ->
            val status = BondTwoWayStatus.from(bondResponse)
            BondLogger.logDebug("Two Way Status ${status?.value} in $repositoryName")
            val error = status?.error
            // A null status has no error, so its response passes through unchanged.
            if (error != null) {
                Observable.error<BondResponse>(error)
            } else {
                Observable.just(bondResponse)
            }
        }
        .retryAfterIf(delay = 1000, times = waitSeconds, condition = { error ->
            // 204 means the status is still pending, so keep retrying
            if (error is BondResponseException && error.statusCode == 204) {
                false
            } else {
                true
            }
        })
}

fun <T> Observable<T>.timeoutFirstMessage(timeout: Long, unit: TimeUnit): Observable<T> {
    // The per-item selector returns never(), so only the first item is timed. If nothing arrives
    // in time, a TimeoutException is emitted.
    return this.timeout(Observable.timer(timeout, unit)) { Observable.never<Any>() }
}

fun <T, S> Observable<T>.mapNotNull(transform: (T) -> S?): Observable<S> {
    // Null results become empty streams and are dropped. Order is kept because just and empty emit
    // synchronously.
    return this.flatMap { item ->
        transform(item)?.let { Observable.just(it) } ?: Observable.empty()
    }
}
