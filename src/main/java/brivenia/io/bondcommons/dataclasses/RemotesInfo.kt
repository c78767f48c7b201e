/*
 * Turns a remotes status JSON object into nullable fields: the stored addresses, slot count,
 * learn-window length and remaining time, whether the window is open, and the learn count. Every
 * key is read through safe calls, so a missing key leaves its field null and does not throw.
 * sidekickAddresses is derived from the stored address strings on each read.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject

import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.mapToList

data class RemotesInfo(
    var addresses: List<String>?,
    var slots: Int?,
    var learnWindowInMillis: Int?,
    var learnRemainingInMillis: Int?,
    var learnWindowOpen: Boolean?,
    var learnCount: Int?
) {
    /**
     * Recomputed on every access, and strings that SidekickAddress.fromStringAddress returns null
     * for are dropped, so this list can be shorter than addresses.
     */
    val sidekickAddresses: List<SidekickAddress>?
        get() = addresses?.mapNotNull { SidekickAddress.fromStringAddress(it) }

    companion object {
        fun fromJson(json: JsonObject): RemotesInfo {
            // Null elements are filtered out, so the list holds only strings; a missing "addr" key
            // leaves addresses null rather than empty.
            val addresses = json["addr"]?.asJsonArrayOrNull()?.mapToList { it.asStringOrNull() }?.filterNotNull()
            val slots = json["addr_slots"]?.asIntOrNull()
            val learnWindowInMillis = json["learn_window_ms"]?.asIntOrNull()
            val learnRemainingInMillis = json["learn_window_remaining_ms"]?.asIntOrNull()
            val learnWindowOpen = json["learn_window_open"]?.asBooleanOrNull()
            val learnCount = json["learn_count"]?.asIntOrNull()

            return RemotesInfo(
                addresses,
                slots,
                learnWindowInMillis,
                learnRemainingInMillis,
                learnWindowOpen,
                learnCount
            )
        }
    }
}
