/*
 * Holds one unauthenticated Retrofit for the S3 update host, built when the object is first used.
 */
package io.brivenia.bondbackend

import io.brivenia.bondbackend.helpers.RetrofitHelper

import retrofit2.Retrofit

object BondS3 {

    private val retrofit: Retrofit = RetrofitHelper.buildRetrofit(
        baseUrl = BackendConstants.S3_BASE_URL,
        useAuth = false,
        tokenProvider = null,
        authenticator = null
    )

    fun getRetrofit() = retrofit
}
