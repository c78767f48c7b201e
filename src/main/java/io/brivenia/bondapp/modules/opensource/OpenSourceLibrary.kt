/*
 * Holds one library's name, license text and license type, mapped by Gson from the annotated JSON
 * keys and passed between screens as a Serializable extra.
 */
package io.brivenia.bondapp.modules.opensource

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OpenSourceLibrary(
    @SerializedName("library_name") @Expose
    var libraryName: String? = null,
    @SerializedName("license_description") @Expose
    var licenseDescription: String? = null,
    @SerializedName("license_type") @Expose
    var licenseType: String? = null
) : Serializable
