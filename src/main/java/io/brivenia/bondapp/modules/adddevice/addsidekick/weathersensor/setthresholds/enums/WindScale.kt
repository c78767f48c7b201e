/*
 * Names eleven wind levels, calmest first, each tied to the string resource that displays it, and
 * buckets an integer reading into one of them.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.enums

import io.brivenia.bondapp.R

enum class WindScale(val valueRes: Int) {

    CALM(R.string.calm),
    LIGHT_AIR(R.string.light_air),
    LIGHT_BREEZE(R.string.light_breeze),
    GENTLE_BREEZE(R.string.gentle_breeze),
    MODERATE_BREEZE(R.string.moderate_breeze),
    FRESH_BREEZE(R.string.fresh_breeze),
    STRONG_BREEZE(R.string.strong_breeze),
    NEAR_GALE(R.string.near_gale),
    GALE(R.string.gale),
    SEVERE_GALE(R.string.severe_gale),
    STORM(R.string.storm),

    ;

    companion object {
        fun fromInt(value: Int): WindScale? {
            // Branches are checked top-down, so each bound is exclusive and starts where the
            // previous one ended: 10 fails the checks below 3, 4 and 8 and lands on GENTLE_BREEZE.
            // A negative value fails the first check but passes value < 4, giving LIGHT_AIR; above
            // 60 gives null.
            return when {
                value >= 0 && value < 3 -> CALM
                value < 4 -> LIGHT_AIR
                value < 8 -> LIGHT_BREEZE
                value < 13 -> GENTLE_BREEZE
                value < 18 -> MODERATE_BREEZE
                value < 24 -> FRESH_BREEZE
                value < 31 -> STRONG_BREEZE
                value < 38 -> NEAR_GALE
                value < 46 -> GALE
                value < 54 -> SEVERE_GALE
                value <= 60 -> STORM
                else -> null
            }
        }
    }

}
