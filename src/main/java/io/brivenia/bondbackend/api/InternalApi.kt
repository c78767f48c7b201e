/*
 * Declares one Retrofit POST that sends a map body and emits a map reply.
 */
package io.brivenia.bondbackend.api

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.POST

interface InternalApi {
    @POST("zendesk-messaging-jwt")
    fun getMessagingToken(@Body body: HashMap<String, Any>): Single<HashMap<String, Any>>
}
