/*
 * Battery level marks from 0 to 100 in steps of 25, plus CRITICAL at 10, below LOW.
 */
package io.brivenia.bondapp.shared.constants

object BatteryConstants {
    const val BATTERY_LEVEL_EMPTY = 0
    const val BATTERY_LEVEL_LOW = 25
    const val BATTERY_LEVEL_MEDIUM = 50
    const val BATTERY_LEVEL_GOOD = 75
    const val BATTERY_LEVEL_FULL = 100
    const val BATTERY_LEVEL_CRITICAL = 10
}
