/*
 * Wraps the legacy bond's local HTTPS API as RxJava Singles. Each public call builds a fresh
 * LegacyAPI client from the current bondIP. It then maps the reply to a simple value and passes it
 * through timeoutAndRetry. The object also acts as the token provider for the client it builds.
 */
package io.brivenia.bondlegacy

import io.brivenia.bondlegacy.api.LegacyAPI
import io.brivenia.bondbackend.helpers.RetrofitHelper
import io.brivenia.bondlegacy.models.LegacyVersion
import io.brivenia.bondlegacy.models.RebootResponse
import io.brivenia.bondlegacy.models.TokenRequest
import io.brivenia.bondlegacy.models.TokenResponse
import io.brivenia.bondlegacy.models.UpgradeRequest
import io.brivenia.bondlegacy.models.UpgradeStatus
import io.reactivex.Single
import brivenia.io.bondcommons.BackendTokenProvider
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.dataclasses.FirmwareVersion
import java.util.concurrent.TimeUnit

object BondLegacySDK : BackendTokenProvider {

    /**
     * Read once at initialization; the DEFAULT_IP system property overrides the fallback address.
     */
    private val DEFAULT_IP = System.getProperty("DEFAULT_IP", "192.168.100.1")

    var bondIP: String = DEFAULT_IP

    private const val TIMEOUT_IN_SECONS = 5L
    private const val RETRY_TIMES = 2L

    override fun getToken() = "LEGACY_TOKEN_PLACEHOLDER"

    fun sendToken(): Single<TokenResponse> {
        return timeoutAndRetry(getLegacyAPI().setToken(TokenRequest("notreal@email.com", getToken())))
    }

    fun getVersion(): Single<LegacyVersion> {
        return timeoutAndRetry(getLegacyAPI().getVersion())
    }

    fun getUpgradeStatus(): Single<Int> {
        // Non-numeric progress, such as an empty string, reports 0, while "45" reports 45.
        val call = getLegacyAPI().getUpgradeStatus().map { upgradeStatus ->
            upgradeStatus.progress.toIntOrNull() ?: 0
        }
        return timeoutAndRetry(call)
    }

    fun reboot(): Single<Boolean> {
        // Any status other than exactly "rebooting" yields false instead of an error.
        val call = getLegacyAPI().rebootBond().map { rebootResponse ->
            rebootResponse.status == "rebooting"
        }
        return timeoutAndRetry(call)
    }

    fun upgradeFirmware(firmwareVersion: FirmwareVersion): Single<Boolean> {
        // Because of the Response wrapper, HTTP error codes arrive as isSuccessful false, not as
        // errors, so only network failures or timeouts are retried.
        val call = getLegacyAPI().setUpgradeInfo(UpgradeRequest.fromFirmwareVersion(firmwareVersion)).map { response ->
            response.isSuccessful
        }
        return timeoutAndRetry(call)
    }

    private fun getLegacyAPI(): LegacyAPI {
        // Rebuilt on every call, so changes to bondIP or the LEGACY_PORT property (default 4433)
        // apply to the next request.
        val retrofitBld = RetrofitHelper.buildRetrofit("https://$bondIP:${System.getProperty("LEGACY_PORT", "4433")}/", true, null, this).create(LegacyAPI::class.java)
        return retrofitBld
    }

    /**
     * Each attempt gets 5 seconds and retry(2) allows three attempts in all, about 15 seconds at
     * worst. doOnError sits before retry, so every failed attempt is logged.
     */
    private fun <T> timeoutAndRetry(call: Single<T>): Single<T> {
        return call.timeout(
                TIMEOUT_IN_SECONS,
                TimeUnit.SECONDS)
                .doOnError { error ->
                    BondLogger.logError(error)
                }
                .retry(RETRY_TIMES)
    }
}
