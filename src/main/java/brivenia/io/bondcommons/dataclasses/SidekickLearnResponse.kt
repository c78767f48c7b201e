package brivenia.io.bondcommons.dataclasses

import com.google.gson.JsonObject
import brivenia.io.bondcommons.extensions.asBooleanOrNull
import brivenia.io.bondcommons.extensions.asIntOrNull
import brivenia.io.bondcommons.extensions.asStringOrNull

/**
 * Represents a response to a Sidekick learn command.
 *
 * @property learnWindowInMillis The total amount of time the Sidekick learn window is open, in ms.
 * @property learnRemainingInMillis The remaining amount of time the Sidekick learn window is open, in ms.
 * @property learnWindowOpen If true, the Sidekick learning window is open.
 * @property learnCount The number of learned actions.
 * @property newId A new ID reported by the Sidekick, if any.
 */
data class SidekickLearnResponse(
    var learnWindowInMillis: Int?,
    var learnRemainingInMillis: Int?,
    var learnWindowOpen: Boolean?,
    var learnCount: Int?,
    val newId: String? = null
) {

    /**
     * Every field is nullable because any key may be absent. Gson's get returns null for a missing
     * key and the safe call then skips the conversion, so a partial response still builds an
     * instance.
     */
    companion object {

        /**
         * Generates an instance from a JSON object.
         */
        fun fromJson(json: JsonObject) = SidekickLearnResponse(
            learnWindowInMillis = json.get("learn_window_ms")?.asIntOrNull(),
            learnRemainingInMillis = json.get("learn_window_remaining_ms")?.asIntOrNull(),
            learnWindowOpen = json.get("learn_window_open")?.asBooleanOrNull(),
            learnCount = json.get("learn_count")?.asIntOrNull(),
            newId = json.get("new_id")?.asStringOrNull()
        )
    }
}
