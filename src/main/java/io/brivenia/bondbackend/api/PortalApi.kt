/*
 * Declares one Retrofit GET that emits the list of device technologies.
 */
package io.brivenia.bondbackend.api

import io.reactivex.Single

import brivenia.io.bondcommons.dataclasses.DeviceTechnology

import retrofit2.http.GET

interface PortalApi {
    @GET("technology/")
    fun fetchTechnologies(): Single<List<DeviceTechnology>>
}
