/*
 * Immutable scan settings: a frequency and a list of remote ids, each null when its key is absent.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ScanInfo(

    @SerializedName("freq")
    val freq: Int? = null,

    @SerializedName("remote_ids")
    val remoteIDs: List<String>? = null

) : Serializable
