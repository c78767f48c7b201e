/*
 * Declares one Retrofit GET that emits the service status message decoded from `status.json`.
 */
package io.brivenia.bondbackend.api

import io.reactivex.Single

import brivenia.io.bondcommons.dataclasses.ServiceStatusMessage

import retrofit2.http.GET

interface ServiceStatusApi {
    @GET("status.json")
    fun fetchStatusMessage(): Single<ServiceStatusMessage>
}
