/*
 * Builds the Retrofit for the internal endpoints without auth on first use, then reuses the same
 * instance for every later call.
 */
package io.brivenia.bondbackend

import io.brivenia.bondbackend.helpers.RetrofitHelper

import retrofit2.Retrofit

object BondInternalApi {

    private var retrofit: Retrofit? = null

    fun getRetrofit(): Retrofit {
        return retrofit ?: RetrofitHelper.buildRetrofit(
            baseUrl = BackendConstants.INTERNAL_BASE_URL,
            useAuth = false,
            tokenProvider = null,
            authenticator = null
        ).also {
            retrofit = it
        }
    }
}
