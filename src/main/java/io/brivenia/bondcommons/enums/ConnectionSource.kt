/*
 * Lists the connection sources with their wire strings, which Gson reads through SerializedName
 * and code reads through from.
 */
package io.brivenia.bondcommons.enums

import com.google.gson.annotations.SerializedName

enum class ConnectionSource(val value: String) {
    @SerializedName("motor")
    MOTOR("motor"),
    @SerializedName("remote")
    REMOTE("remote"),
    @SerializedName("unknown")
    UNKNOWN("unknown");

    companion object {
        /**
         * Rebuilds the lookup map on each call, and any string with no match becomes UNKNOWN.
         */
        fun from(value: String) = values().associateBy(ConnectionSource::value)[value] ?: UNKNOWN
    }
}
