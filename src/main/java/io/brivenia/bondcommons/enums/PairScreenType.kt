/*
 * Lists the kinds of pairing screen that Gson reads from JSON strings.
 */
package io.brivenia.bondcommons.enums

import com.google.gson.annotations.SerializedName

enum class PairScreenType {
    @SerializedName("instructions")
    INSTRUCTIONS,
    @SerializedName("action_buttons")
    ACTION_BUTTONS,
    @SerializedName("bullet_instructions")
    BULLET_INSTRUCTIONS,
    @SerializedName("scan")
    SCAN,
    /**
     * Gson matches this constant by its own name.
     */
    UNKNOWN
}
