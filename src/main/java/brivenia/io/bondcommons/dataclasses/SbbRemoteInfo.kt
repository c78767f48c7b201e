/*
 * Builds an SbbRemoteInfo from a Gson JsonObject by reading six keys on their own, so a missing or
 * unreadable key leaves only that property null and never fails the whole parse.
 */
package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asJsonArrayOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull
import brivenia.io.bondcommons.extensions.mapToList

data class SbbRemoteInfo(
    var addresses: List<String>?,
    var slots: Int?,
    var learnWindowInMillis: Int?,
    var learnRemainingInMillis: Int?,
    var learnWindowOpen: Boolean?,
    var learnCount: Int?,
) {
    companion object {
        fun fromJson(json: JsonObject): SbbRemoteInfo {
            // Entries for which asStringOrNull gives null are dropped, so the list holds only
            // strings; a missing or non-array "addr" yields null, not an empty list.
            val addresses = json["addr"]?.asJsonArrayOrNull()?.mapToList { it?.asStringOrNull() }
                ?.mapNotNull { it }
            val slots = json["addr_slots"]?.asIntOrNull()
            val learnWindowInMillis = json["learn_window_ms"]?.asIntOrNull()
            val learnRemainingInMillis = json["learn_window_remaining_ms"]?.asIntOrNull()
            val learnWindowOpen = json["learn_window_open"]?.asBooleanOrNull()
            val learnCount = json["learn_count"]?.asIntOrNull()
            // All properties stay nullable and mutable, so callers must handle every field being
            // absent.
            return SbbRemoteInfo(
                addresses = addresses,
                slots = slots,
                learnWindowInMillis = learnWindowInMillis,
                learnRemainingInMillis = learnRemainingInMillis,
                learnWindowOpen = learnWindowOpen,
                learnCount = learnCount
            )

        }
    }
}
