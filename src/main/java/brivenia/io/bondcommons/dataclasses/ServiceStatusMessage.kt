/*
 * Holds a service status notice that Gson maps from JSON keys app_visible, app_version, title,
 * message and app_button, with the button as a nested object; every field is nullable.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ServiceStatusMessage (
    @Expose @SerializedName("app_visible")
    var visible: Boolean?,

    @Expose @SerializedName("app_version")
    var appVersion: String?,

    @Expose @SerializedName("title")
    var title: String?,

    @Expose @SerializedName("message")
    var message: String?,

    @Expose @SerializedName("app_button")
    var button: ServiceStatusMessageButton?
)
