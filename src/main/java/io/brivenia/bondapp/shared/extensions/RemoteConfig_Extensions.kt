/*
 * Maps a remote-config text onto a local string resource named after it, falling back to the text
 * itself.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import java.util.Locale

fun String.localizeRc(context: Context): String {
    // The text is lowercased and each run of characters other than a–z and 0–9 becomes one
    // underscore; only leading underscores are trimmed, so "Hello World!" becomes
    // "rc_hello_world_".
    val localized = "rc_${this.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "_").trimStart('_')}"
    val id = context.resources.getIdentifier(localized, "string", context.packageName)
    // getIdentifier gives 0 when no matching string resource exists.
    return if (id != 0) {
        context.getString(id)
    } else {
        this
    }
}
