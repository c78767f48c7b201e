/*
 * Describes one remote panel entry for Gson and Java serialization: its control, icon, name,
 * optional directive strings for press, push and release, feedback and an untyped argument.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The argument is typed Any?, so Gson gives back whatever the JSON holds, such as a Double for a
 * number or a map for an object; hidden defaults to false.
 */
data class RemotePanel (@Expose @SerializedName("argument") val argument: Any?,
                        @Expose @SerializedName("control") val control: String,
                        @Expose @SerializedName("directive") val directive: String?,
                        @Expose @SerializedName("directive_push") val directivePush: String?,
                        @Expose @SerializedName("directive_release") val directiveRelease: String?,
                        @Expose @SerializedName("feedback") val feedback: String?,
                        @Expose @SerializedName("icon") val icon: String,
                        @Expose @SerializedName("name") val name: String,
                        @Expose @SerializedName("hidden") val hidden: Boolean = false) : Serializable
