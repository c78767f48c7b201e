/*
 * Supplies the Retrofit instance for the main API. It also plugs itself in as both token source
 * and OkHttp authenticator, so requests carry the stored access token and a 401 triggers a
 * blocking session refresh and a retry.
 */
package io.brivenia.bondbackend

import io.brivenia.bondbackend.helpers.CognitoHelper
import io.brivenia.bondbackend.helpers.RetrofitHelper
import io.brivenia.bondbackend.helpers.SharedPreferencesHelper

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import brivenia.io.bondcommons.BackendTokenProvider
import brivenia.io.bondcommons.BondLogger

import retrofit2.Retrofit

object BondApi : BackendTokenProvider, Authenticator {

    private var useAuth: Boolean = true
    private var retrofit: Retrofit? = null

    /**
     * An empty string stands in when no access token is stored.
     */
    override fun getToken(): String = SharedPreferencesHelper.getAccessToken() ?: ""

    override fun authenticate(route: Route?, response: Response): Request? {
        // Only a 401 attempts a refresh. Returning null tells OkHttp to give up and deliver the
        // original response.
        if(response.code == 401) {
            return try {
                val token: String = CognitoHelper.refreshSession().blockingGet()
                return response.request.newBuilder()
                    .header("Authorization", token)
                    .build()
            } catch (error: Throwable) {
                BondLogger.logError(error)
                null
            }
        } else {
            return null
        }
    }

    /**
     * One instance is cached. A call whose useAuth differs from the last build rebuilds it, so
     * callers that alternate the flag rebuild every time.
     */
    fun getRetrofit(useAuth: Boolean = true): Retrofit {
        if(retrofit == null || this.useAuth != useAuth) {
            this.useAuth = useAuth
            retrofit = RetrofitHelper.buildRetrofit(
                baseUrl = BackendConstants.API_BASE_URL,
                useAuth = useAuth,
                tokenProvider = this,
                authenticator = this
            )
        }
        return retrofit!!
    }
}
