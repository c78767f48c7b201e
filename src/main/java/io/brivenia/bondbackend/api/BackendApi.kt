/*
 * Declares the backend's REST calls as a Retrofit interface. It covers cloud devices, one-click
 * signal detection and test actions, device actions, usage history, the account and its settings,
 * certificates, asset profiles, business cards and integrations. Retrofit builds each request from
 * the annotations: `@Path` arguments fill the placeholders in the relative path, `@Query`
 * arguments become query parameters, and the Retrofit instance's converter serializes `@Body`
 * maps. `Single` methods emit the decoded response body, while `Completable` methods only report
 * success or failure.
 */
package io.brivenia.bondbackend.api

import io.reactivex.Completable
import io.reactivex.Single

import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.dataclasses.MqttCertificateResponse
import brivenia.io.bondcommons.dataclasses.OneClickRemote
import brivenia.io.bondcommons.dataclasses.PaginatedResponse
import brivenia.io.bondcommons.dataclasses.UsageHistoryItem
import brivenia.io.bondcommons.dataclasses.UserAccount
import brivenia.io.bondcommons.dataclasses.UserAccountSettings
import brivenia.io.bondcommons.dataclasses.UserIntegration

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Bond backend API.
 */
interface BackendApi {
    /**
     * Emits the cloud devices of one bond as a map keyed by string, decoded from a JSON object
     * body.
     */
    @GET("bonds/{bondID}/cloud_devices/")
    fun fetchCloudDevices(
        @Path(value = "bondID") bondID: String,
    ): Single<HashMap<String, CloudDevice>>

    /**
     * Creates one-click device.
     */
    @POST("bonds/{bondID}/cloud_devices/")
    fun createOneClickDevice(
        @Path(value = "bondID") bondID: String,
        @Body props: Map<String, String>,
    ): Completable

    /**
     * Both IDs are placed in the path, with no trailing slash after the device ID, and only the
     * outcome is reported.
     */
    @DELETE("bonds/{bondID}/cloud_devices/{cloudDeviceID}")
    fun deleteCloudDevice(
        @Path(value = "bondID") bondID: String,
        @Path(value = "cloudDeviceID") cloudDeviceID: String,
    ): Completable

    /**
     * Sends the body map as a PATCH to the same device path that `deleteCloudDevice` uses, and
     * discards any reply body.
     */
    @PATCH("bonds/{bondID}/cloud_devices/{cloudDeviceID}")
    fun updateCloudDeviceInfo(
        @Path(value = "bondID") bondID: String,
        @Path(value = "cloudDeviceID") cloudDeviceID: String,
        @Body body: HashMap<String, Any>,
    ): Completable

    // ONE-CLICK
    @POST("bonds/{bondID}/oneclick/detect/")
    fun fetchRemotesForSignal(
        @Path(value = "bondID") bondID: String,
        @Body signalData: HashMap<String, Any>,
    ): Single<HashMap<String, OneClickRemote>>

    // devices
    @PUT("bonds/{bondID}/devices/{deviceID}/actions/{action}")
    @Headers("x-wait-reply: y")
    fun executeDeviceAction(
        @Path(value = "bondID") bondID: String,
        @Path(value = "deviceID") deviceID: String,
        @Path(value = "action") action: String,
        @Body body: HashMap<String, Any>,
        @Header(value = "x-request-id") requestId: String,
    ): Completable

    // Used for One-Click testing.
    @POST("bonds/{bondID}/oneclick/{testDeviceID}/actions/{action}")
    fun executeOneClickTestAction(
        @Path(value = "bondID") bondID: String,
        @Path(value = "testDeviceID") testDeviceID: String,
        @Path(value = "action") action: String,
        @Body body: HashMap<String, Any>,
    ): Single<HashMap<String, Any>>

    /**
     * Fetches device usage history for a specific device.
     */
    @GET
    fun fetchDeviceHistory(
        @Url url: String = "account/actions_history",
        @Query("bond_id") bondID: String,
        @Query("device_id") deviceID: String,
    ): Single<PaginatedResponse<UsageHistoryItem>>

    /**
     * The `url` argument stands in for a path in the annotation, so callers may pass another
     * relative or absolute URL; Retrofit resolves a relative one against the base URL. Unlike
     * `fetchDeviceHistory`, this call adds no bond or device filter.
     */
    @GET
    fun fetchAccountHistory(
        @Url url: String = "account/actions_history"
    ): Single<PaginatedResponse<UsageHistoryItem>>

    /**
     * With no argument the request carries `v2=true`, because Retrofit writes the Boolean with
     * `toString`.
     */
    @GET("cert/")
    fun fetchMqttCertificates(
        @Query("v2") v2: Boolean = true,
    ): Single<MqttCertificateResponse>

    @DELETE("bonds/{bondID}")
    fun deleteUserBond(
        @Path(value = "bondID") bondID: String,
    ): Completable

    @GET("account/")
    fun fetchUserAccount(): Single<UserAccount>

    /**
     * Reads the settings with GET, while `updateUserAccountSettings` writes them to the same
     * resource with a trailing slash.
     */
    @GET("account/settings")
    fun fetchUserAccountSettings(): Single<UserAccountSettings>

    /**
     * Posts the changed settings and emits the settings object decoded from the reply.
     */
    @POST("account/settings/")
    fun updateUserAccountSettings(
        @Body body: HashMap<String, Any>,
    ): Single<UserAccountSettings>

    @DELETE("account/{userID}")
    fun deleteUserAccount(
        @Path(value = "userID") userID: String,
    ): Completable

    @POST("account/mobiles/")
    fun setAccountMobileID(
        @Body body: HashMap<String, Any>
    ): Completable

    /**
     * A null value leaves its query parameter out of the request.
     */
    @GET("portal/profile/")
    fun fetchAssetsProfile(
        @Query("bond_id") bondID: String?,
        @Query("device_type") deviceType: String?,
        @Query("device_subtype") deviceSubType: String?,
        @Query("device_branding_profile") deviceBrandingProfile: String?,
    ): Single<DeviceAssetsProfile>

    @POST("auth/forgot")
    fun forgotPassword(
        @Body body: HashMap<String, Any>
    ): Completable

    /**
     * Emits a plain list, unlike the `business/cards/` calls, which return a paginated wrapper.
     */
    @GET("account/business_cards/")
    fun fetchBusinessCards(): Single<List<BusinessCard>>

    /**
     * Picks the card to delete by the email query parameter rather than by a path segment.
     */
    @DELETE("account/business_cards/")
    fun deleteBusinessCard(
        @Query(value = "email") email: String,
    ): Completable

    /**
     * Adds a card from the body map to the same collection that `fetchBusinessCards` lists.
     */
    @POST("account/business_cards/")
    fun addBusinessCard(
        @Body body: HashMap<String, Any>
    ): Completable

    /**
     * Uses the same endpoint as `searchBusinessCards` but filters by email instead of free text,
     * and still emits a paginated wrapper.
     */
    @GET("business/cards/")
    fun fetchDealerBusinessCard(
        @Query(value = "email") email: String
    ): Single<PaginatedResponse<BusinessCard>>

    @GET("account/integrations")
    fun fetchUserIntegrations(): Single<List<UserIntegration>>

    /**
     * Free-text search with explicit paging; for example, a `pageSize` of 20 and a `page` of 2
     * send `page_size=20&page=2`.
     */
    @GET("business/cards/")
    fun searchBusinessCards(
        @Query(value = "q") query: String,
        @Query("page_size") pageSize: Int,
        @Query("page") page: Int,
    ): Single<PaginatedResponse<BusinessCard>>

    /**
     * Like `executeDeviceAction`, this sends the fixed `x-wait-reply` header and a caller-supplied
     * `x-request-id`, but it uses POST and emits the reply body as a map.
     */
    @Headers("x-wait-reply: y")
    @POST("bonds/{bondID}/cloud_devices/{cloudDeviceID}/actions/{action}")
    fun executeCloudDeviceAction(
        @Path(value = "bondID") bondID: String,
        @Path(value = "cloudDeviceID") cloudDeviceID: String,
        @Path(value = "action") action: String,
        @Body body: HashMap<String, Any>,
        @Header(value = "x-request-id") requestId: String,
    ): Single<HashMap<String, Any>>
}
