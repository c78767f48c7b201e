/*
 * Describes one action button on a pair screen, filled by Gson from snake_case keys.
 */
package io.brivenia.bondcommons.pokos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PairScreenButton : Serializable {

    @Expose
    @SerializedName("button_action")
    var buttonAction: String? = null

    /**
     * Typed Any, so Gson keeps whatever JSON arrives: a string, a Double for any number, a list or
     * a map.
     */
    @Expose
    @SerializedName("button_argument")
    var buttonArgument: Any? = null

    @Expose
    @SerializedName("button_icon")
    var buttonIcon: String? = null

    @Expose
    @SerializedName("button_label")
    var buttonLabel: String? = null

    @Expose
    @SerializedName("order")
    var order: Int = 0
}
