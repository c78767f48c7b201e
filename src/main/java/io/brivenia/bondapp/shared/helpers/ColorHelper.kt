/*
 * Converts JSON color objects to packed Android color ints and formats color ints as hex strings.
 */
package io.brivenia.bondapp.shared.helpers

import android.graphics.Color
import com.google.gson.JsonObject

object ColorHelper {

    fun fromJson(jsonObject: JsonObject?): Int? {
        val r = jsonObject?.get("r")?.asInt
        val g = jsonObject?.get("g")?.asInt
        val b = jsonObject?.get("b")?.asInt
        return if (r != null && g != null && b != null) Color.rgb(r, g, b) else null
    }

    /**
     * The mask drops the alpha byte and the digits are zero-padded to six, so 0xFF112233 gives
     * "#112233" and 0x000001 gives "#000001".
     */
    fun asHexCode(color: Int) = String.format("#%06X", 0xFFFFFF and color)
}
