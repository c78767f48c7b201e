/*
 * Converts PairScreen to and from JSON through the shared Gson instance; parsing is typed to
 * return a nullable result.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondcommons.pokos.PairScreen
import brivenia.io.bondcommons.helpers.GsonHelper

fun PairScreen.toJsonString(): String = GsonHelper.gson().toJson(this)

fun PairScreen.Companion.fromJsonString(jsonString: String): PairScreen? =
    GsonHelper.gson().fromJson(jsonString, PairScreen::class.java)
