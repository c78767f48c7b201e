/*
 * Builds an Android ColorStateList by pairing each state's value array with the color at the same
 * index in the colors list.
 */
package io.brivenia.bondapp.shared.helpers

import android.content.res.ColorStateList
import io.brivenia.bondapp.shared.enums.ColorStates

object ColorStateHelper {
    fun colorStateListFrom(states: List<ColorStates>, colors: List<Int>) =
        ColorStateList(
            states.map { state -> state.value }.toTypedArray(),
            colors.toIntArray()
        )
}
