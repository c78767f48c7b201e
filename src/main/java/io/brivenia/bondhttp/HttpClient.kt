/*
 * Sends JSON requests to one device base address through a lazily built OkHttpClient and exposes
 * each request as an RxJava Single. Each subscription enqueues a new call and emits its response
 * or IO error unless the subscriber is already gone. Disposing cancels the call. reset drops the
 * client so the next request builds a fresh one with the same short timeout and no idle
 * connections.
 */
package io.brivenia.bondhttp

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import io.reactivex.Single

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import brivenia.io.bondcommons.BondLogger

class HttpClient(private val address: String) {

    companion object {
        /**
         * Media type for every non-null body; toMediaTypeOrNull yields null instead of throwing if
         * the string cannot be parsed.
         */
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * Null until the first request and again after reset; getOrCreateClient fills it.
     */
    private var client: OkHttpClient? = null

    /**
     * Send a request over HTTP.
     * @param path The request path for the client.
     * @param jsonBody The body of the request.
     * @param headersMap The headers of the request.
     * @param method The HTTP verb.
     * @return The RxJava Single event for the request.
     */
    fun sendRequest(path: String, jsonBody: String?, headersMap: HashMap<String, String>, method: String): Single<Response> {
        // Holds the call from the latest subscription so the dispose handler can cancel it; a
        // resubscription overwrites it.
        var call: Call? = null

        val headers = headersMap.toHeaders()
        // A null jsonBody sends no body; OkHttp's method() rejects a body on GET and requires one
        // on POST, so the caller's choice must match the verb.
        val body = if(jsonBody != null) jsonBody.toRequestBody(JSON) else null

        val request = Request.Builder()
            .url("$address/$path")
            .headers(headers)
            .method(method, body)
            .build()

        // Nothing is sent until subscription.
        return Single.create<Response> { emitter ->
            call = getOrCreateClient().newCall(request)
            call?.let {
                FirebasePerfOkHttpClient.enqueue(it, object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // Element 0 of a fresh Throwable is this line, so the logged location
                        // names this file and line.
                        val stackTraceElem = Throwable().stackTrace[0]
                        val location = "${stackTraceElem.fileName}:${stackTraceElem.lineNumber}"
                        // When the subscriber is disposed, the result is only logged and dropped.
                        if (emitter.isDisposed) {
                            BondLogger.logWarning("SingleEmitter is disposed, not emitting value: $response", location)
                            return
                        } else {
                            emitter.onSuccess(response)
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        val stackTraceElem = Throwable().stackTrace[0]
                        val location = "${stackTraceElem.fileName}:${stackTraceElem.lineNumber}"
                        if (emitter.isDisposed) {
                            BondLogger.logWarning("SingleEmitter is disposed, not emitting error: $e", location)
                            return
                        } else {
                            emitter.onError(e)
                        }
                    }
                })
            }
        }.doOnDispose {
            try {
                // Cancel failures are logged, not rethrown, so disposal itself does not fail.
                call?.cancel()
            } catch (throwable: Throwable) {
                BondLogger.logError(throwable)
            }
        }
    }

    /**
     * Reset the client!
     */
    fun reset() {
        client = null
    }

    // private methods
    /**
     * Get or create a new OkHttpClient.
     * @return The newly created OkHttpClient.
     */
    private fun getOrCreateClient(): OkHttpClient {
        client?.let {
            BondLogger.logDebug("We can reuse the OkHttpClient. But let's evict all connections.")
            // A reused client still closes its pooled connections first, so each request opens a
            // new connection.
            it.connectionPool.evictAll()
            return it
        }

        BondLogger.logDebug("Creating a new OkHttpClient")
        val builder = OkHttpClient.Builder().apply {
            callTimeout(3500L, TimeUnit.MILLISECONDS)
            fastFallback(false)
            // OkHttp does not retry failed connections itself; any retry is left to the
            // subscriber.
            retryOnConnectionFailure(false)
            connectionPool(ConnectionPool(0, 4, TimeUnit.SECONDS)) // no connection pooling
        }

        createInterceptor()?.let(builder::addInterceptor)

        this.client = builder.build()
        return this.client!!
    }

    /**
     * Create the interceptor.
     * @return The interceptor to add, or null when HTTP logging is off.
     */
    private fun createInterceptor(): HttpLoggingInterceptor? {
        return null
    }
}
