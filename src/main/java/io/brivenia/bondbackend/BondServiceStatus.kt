/*
 * Holds one unauthenticated Retrofit for the service-status host, built when the object is first
 * initialized.
 */
package io.brivenia.bondbackend

import io.brivenia.bondbackend.helpers.RetrofitHelper

import retrofit2.Retrofit

object BondServiceStatus {

    private val retrofit: Retrofit = RetrofitHelper.buildRetrofit(
        baseUrl = BackendConstants.SERVICE_STATUS_BASE_URL,
        useAuth = false,
        tokenProvider = null,
        authenticator = null
    )

    fun getRetrofit() = retrofit
}
