/*
 * Lazily builds and caches an unauthenticated Retrofit for the portal API base URL, then reuses it
 * for every later call.
 */
package io.brivenia.bondbackend

import io.brivenia.bondbackend.helpers.RetrofitHelper

import retrofit2.Retrofit

object BondPortalApi {

    private var retrofit: Retrofit? = null

    fun getRetrofit(): Retrofit {
        return retrofit ?: RetrofitHelper.buildRetrofit(
            baseUrl = BackendConstants.PORTAL_API_BASE_URL,
            useAuth = false,
            tokenProvider = null,
            authenticator = null
        ).also {
            retrofit = it
        }
    }
}
