/*
 * Slider screen read by Gson; each field stays null when its JSON key is absent.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class NativeSliderScreen(
    @SerializedName("title")
    @Expose
    var title: String? = null,
    @SerializedName("text")
    @Expose
    var text: String? = null,
    @SerializedName("action_buttons")
    @Expose
    var actionButtons: List<PairScreenButton>? = null,
) {
    /**
     * Empty companion; lets extensions be declared on NativeSliderScreen.Companion.
     */
    companion object
}
