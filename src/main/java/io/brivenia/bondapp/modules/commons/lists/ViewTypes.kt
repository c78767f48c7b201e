/*
 * Shared integer view-type codes, numbered 0 through 7, for telling list cell kinds apart.
 */
package io.brivenia.bondapp.modules.commons.lists

object ViewTypes {
    const val HEADER = 0
    const val INFO = 1
    const val ROUTING = 2
    const val TOGGLE = 3
    const val HINT = 4
    const val BRAND = 5
    const val BLUELIGHT = 6
    const val FIRMWARE = 7
}
