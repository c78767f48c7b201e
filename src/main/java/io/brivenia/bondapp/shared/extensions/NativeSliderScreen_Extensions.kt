/*
 * Serializes NativeSliderScreen to and from JSON with the shared Gson instance, so both directions
 * use one Gson configuration.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondcommons.pokos.NativeSliderScreen
import brivenia.io.bondcommons.helpers.GsonHelper

fun NativeSliderScreen.toJsonString(): String = GsonHelper.gson().toJson(this)

fun NativeSliderScreen.Companion.fromJsonString(jsonString: String): NativeSliderScreen =
    GsonHelper.gson().fromJson(jsonString, NativeSliderScreen::class.java)
