package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import brivenia.io.bondcommons.helpers.GsonHelper

/**
 * Available timezones
 *
 */
@Suppress("MemberVisibilityCanBePrivate")
class TimezoneResponse {
    /**
     * The build date of the timezones
     *
     */
    @SerializedName("build_date")
    @Expose
    var buildDate: String? = null

    /**
     * Version string
     *
     */
    @SerializedName("version")
    @Expose
    var version: String? = null

    /**
     * A map of combination of names and corresponding [timezones](https://en.wikipedia.org/wiki/Tz_database)
     *
     */
    @SerializedName("tzs")
    @Expose
    var timezones: HashMap<String, String>? = null

    /**
     * Produces JSON through the shared Gson instance, using the SerializedName keys such as
     * build_date and tzs rather than the Kotlin property names.
     */
    override fun toString(): String {
        return GsonHelper.gson().toJson(this)
    }
}
