/*
 * Holds the nested button of a status notice, mapped by Gson from JSON keys visible, title and
 * link, each of them nullable.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServiceStatusMessageButton (
    @Expose @SerializedName("visible")
    var visible: Boolean?,

    @Expose @SerializedName("title")
    var title: String?,

    @Expose @SerializedName("link")
    var link: String?
)
