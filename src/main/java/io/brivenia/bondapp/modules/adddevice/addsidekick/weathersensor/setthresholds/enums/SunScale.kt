/*
 * Names nine light levels, darkest first, each with the string resource used to show it.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.setthresholds.enums

import io.brivenia.bondapp.R

enum class SunScale(val valueRes: Int) {

    DARK(R.string.dark),
    TWILIGHT(R.string.twilight),
    DEEP_SHADE(R.string.deep_shade),
    SHADE(R.string.shade),
    LIGHT_SHADE(R.string.light_shade),
    LIGHT_SUNLIGHT(R.string.light_sunlight),
    SUNLIGHT(R.string.sunlight),
    BRIGHT_SUNLIGHT(R.string.bright_sunlight),
    BRIGHTEST_SUNLIGHT(R.string.brightest_sunlight),

    ;

    companion object {
        /**
         * Maps 0 to 8 onto the entries in declaration order, so fromInt(3) gives SHADE; any other
         * value, negative included, gives null.
         */
        fun fromInt(value: Int): SunScale? {
            return when (value) {
                0 -> DARK
                1 -> TWILIGHT
                2 -> DEEP_SHADE
                3 -> SHADE
                4 -> LIGHT_SHADE
                5 -> LIGHT_SUNLIGHT
                6 -> SUNLIGHT
                7 -> BRIGHT_SUNLIGHT
                8 -> BRIGHTEST_SUNLIGHT
                else -> null
            }
        }
    }

}
