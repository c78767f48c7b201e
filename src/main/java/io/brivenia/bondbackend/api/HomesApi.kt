/*
 * Declares the Retrofit calls for homes, their bonds, their members and their invites. Responses
 * stay as Gson `JsonArray` or `JsonObject` trees rather than typed classes, so callers read fields
 * by name, and `Completable` calls only signal the outcome. Invites are created, fetched and
 * cancelled under `homes/{homeID}/invites/`, while preview, accept and decline post to top-level
 * `invites/` paths with the details in the body.
 */
package io.brivenia.bondbackend.api

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface HomesApi {
    /** Fetches all homes. */
    @GET("homes/")
    fun fetchHomes(): Single<JsonArray>

    /**
     * Creates a home from the body map and emits the reply as a raw JSON object.
     */
    @POST("homes/")
    fun createHome(
        @Body body: HashMap<String, Any>,
    ): Single<JsonObject>

    @GET("homes/{homeID}/")
    fun fetchHomeDetail(@Path(value = "homeID") homeID: String): Single<JsonObject>

    /**
     * Sends the body map as a PATCH on the same path that `fetchHomeDetail` reads.
     */
    @PATCH("homes/{homeID}/")
    fun updateHome(
        @Path(value = "homeID") homeID: String,
        @Body body: HashMap<String, Any>,
    ): Single<JsonObject>

    @DELETE("homes/{homeID}/")
    fun deleteHome(@Path(value = "homeID") homeID: String): Completable

    /**
     * Takes both IDs as path segments and reports only completion.
     */
    @DELETE("homes/{homeID}/bonds/{bondID}/")
    fun removeHomeBond(
        @Path(value = "homeID") homeID: String,
        @Path(value = "bondID") bondID: String,
    ): Completable

    @DELETE("homes/{homeID}/members/{userID}/")
    fun removeHomeMember(
        @Path(value = "homeID") homeID: String,
        @Path(value = "userID") userID: String,
    ): Completable

    @POST("homes/{homeID}/invites/")
    fun createHomeInvite(
        @Path(value = "homeID") homeID: String,
        @Body body: HashMap<String, Any>,
    ): Single<JsonObject>

    @GET("homes/{homeID}/invites/{inviteID}/")
    fun fetchHomeInvite(
        @Path(value = "homeID") homeID: String,
        @Path(value = "inviteID") inviteID: String,
    ): Single<JsonObject>

    @DELETE("homes/{homeID}/invites/{inviteID}/")
    fun cancelHomeInvite(
        @Path(value = "homeID") homeID: String,
        @Path(value = "inviteID") inviteID: String,
    ): Completable

    @POST("invites/preview/")
    fun previewInvite(
        @Body body: HashMap<String, Any>,
    ): Single<JsonObject>

    @POST("invites/accept/")
    fun acceptInvite(
        @Body body: HashMap<String, Any>,
    ): Single<JsonObject>

    @POST("invites/decline/")
    fun declineInvite(
        @Body body: HashMap<String, Any>,
    ): Completable
}
