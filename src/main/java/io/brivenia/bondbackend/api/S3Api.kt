/*
 * Declares Retrofit calls that read static files: megapack manifests and archives, firmware
 * versions, timezones and arbitrary paths.
 */
package io.brivenia.bondbackend.api

import io.brivenia.bondbackend.pokos.VersionResponse
import io.reactivex.Single

import okhttp3.ResponseBody

import brivenia.io.bondcommons.dataclasses.MegapackManifest
import brivenia.io.bondcommons.dataclasses.TimezoneResponse

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface S3Api {
    @GET("megapack/megapack.{branch}.manifest.json")
    fun fetchMegapackManifest(
        @Path("branch") branch: String,
    ): Single<MegapackManifest>

    /**
     * With `encoded = true`, slashes in `path` are kept, so a value like `a/b/c.bin` is requested
     * as written rather than with `%2F`.
     */
    @GET("{path}")
    @Streaming
    fun downloadFile(
        @Path(value = "path", encoded = true) path: String,
    ): Single<ResponseBody>

    @Streaming
    @GET("megapack/megapack.{branch}.tar.xz")
    fun downloadMegapack(
        @Path(value = "branch") branch: String,
    ): Single<ResponseBody>

    /**
     * The path takes `deviceType` and `branch`, and `timestamp` is sent as the `q` query
     * parameter.
     */
    @GET("v2/{projectName}/{branch}/versions_internal.json")
    fun fetchFirmwareVersions(
        @Path(value = "branch") branch: String,
        @Path(value = "projectName") deviceType: String,
        @Query(value = "q") timestamp: Long,
    ): Single<VersionResponse>

    @GET("skeds/timezones.json.gz")
    fun fetchTimezones(): Single<TimezoneResponse>
}
