/*
 * Declares the legacy bond's endpoints as Retrofit calls that return Singles. BondLegacySDK
 * creates it against an https base URL that ends in a slash.
 */
package io.brivenia.bondlegacy.api

import io.brivenia.bondlegacy.models.LegacyVersion
import io.brivenia.bondlegacy.models.RebootResponse
import io.brivenia.bondlegacy.models.TokenRequest
import io.brivenia.bondlegacy.models.TokenResponse
import io.brivenia.bondlegacy.models.UpgradeRequest
import io.brivenia.bondlegacy.models.UpgradeStatus
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface LegacyAPI {

    @GET("api/v1/version")
    fun getVersion() : Single<LegacyVersion>

    @POST("api/set_token")
    fun setToken(@Body tokenRequest: TokenRequest) : Single<TokenResponse>

    /**
     * A leading slash resolves from the host root, which matches the relative paths above because
     * the base URL has no path.
     */
    @GET("/api/v1/upgrade")
    fun getUpgradeStatus() : Single<UpgradeStatus>

    @GET("/api/v1/reboot")
    fun rebootBond() : Single<RebootResponse>

    @POST("/api/v1/upgrade")
    fun setUpgradeInfo(@Body details: UpgradeRequest) : Single<Response<String>>
}
