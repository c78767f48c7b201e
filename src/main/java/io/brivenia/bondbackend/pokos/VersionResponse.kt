/*
 * Gson model for a response carrying a list of firmware versions, empty when constructed without
 * arguments.
 */
package io.brivenia.bondbackend.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import brivenia.io.bondcommons.dataclasses.FirmwareVersion

data class VersionResponse(
    @Expose
    @SerializedName("versions")
    var versions: List<FirmwareVersion> = emptyList()
)
