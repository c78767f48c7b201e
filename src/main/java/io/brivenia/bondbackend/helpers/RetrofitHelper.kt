/*
 * Builds Retrofit instances whose calls return RxJava 2 types and whose bodies a Gson limited to
 * `@Expose` fields decodes, running over an OkHttp client. The client is assembled in steps, and
 * each step returns the builder it receives. The token interceptor and the authenticator are added
 * only when `useAuth` is true and their collaborator is not null, so with `useAuth` false,
 * requests carry no header or retry handling added here.
 */
package io.brivenia.bondbackend.helpers

import com.google.gson.Gson

import okhttp3.Authenticator
import okhttp3.OkHttpClient

import brivenia.io.bondcommons.BackendTokenProvider
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.helpers.GsonHelper

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {
    /**
     * Function to build retrofit.
     */
    fun buildRetrofit(
        baseUrl: String,
        useAuth: Boolean,
        authenticator: Authenticator?,
        tokenProvider: BackendTokenProvider?,
    ): Retrofit {
        val retrofit =
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(buildGson()))
                .client(buildClient(useAuth, authenticator, tokenProvider))
                .build()

        return retrofit
    }

    private fun buildClient(
        authEnabled: Boolean,
        authenticator: Authenticator?,
        tokenProvider: BackendTokenProvider?,
    ): OkHttpClient {
        var clientBuilder = OkHttpClient.Builder()

        clientBuilder = addLoggingInterceptor(clientBuilder)
        clientBuilder = addTokenInterceptor(clientBuilder, authEnabled, tokenProvider)
        clientBuilder = addAuthenticator(clientBuilder, authEnabled, authenticator)

        return clientBuilder.build()
    }

    private fun addLoggingInterceptor(clientBuilder: OkHttpClient.Builder): OkHttpClient.Builder
    {
        return clientBuilder
    }

    private fun logInterceptorMessage(message: String) {
        BondLogger.logVerbose(message)
    }

    private fun addTokenInterceptor(
        clientBuilder: OkHttpClient.Builder,
        authEnabled: Boolean,
        tokenProvider: BackendTokenProvider?,
    ): OkHttpClient.Builder {
        if (!authEnabled)
            return clientBuilder
        tokenProvider ?: return clientBuilder

        // As a network interceptor it runs for every request sent over the network, including
        // retries the authenticator builds. It calls `getToken` each time, and `header()` replaces
        // any existing `Authorization` value.
        return clientBuilder.addNetworkInterceptor { chain ->
            val newContent = chain.request().newBuilder()
                .header("Authorization", tokenProvider.getToken())
                .build()
            chain.proceed(newContent)
        }
    }

    private fun addAuthenticator(
        clientBuilder: OkHttpClient.Builder,
        authEnabled: Boolean,
        authenticator: Authenticator?
    )
    : OkHttpClient.Builder {
        if (!authEnabled)
            return clientBuilder
        authenticator ?: return clientBuilder

        // OkHttp calls the authenticator when a response asks for credentials, such as a 401, and
        // sends whatever request it returns.
        return clientBuilder.authenticator(authenticator) ?: clientBuilder
    }

    private fun buildGson(): Gson {
        // Only fields marked `@Expose` are read or written, so an unannotated field of a model
        // class is skipped when a body is encoded or decoded.
        return GsonHelper.builder()
            .excludeFieldsWithoutExposeAnnotation()
            .create()
    }
}
