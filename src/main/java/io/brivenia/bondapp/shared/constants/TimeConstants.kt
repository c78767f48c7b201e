/*
 * TIME_INTERVAL is Long and the 60000 maximum is Int, so comparing them needs a conversion.
 */
package io.brivenia.bondapp.shared.constants

object TimeConstants {
    const val TIME_INTERVAL = 1000L
    const val MAX_TIMER_VALUE_IN_MILLIS: Int = 60000
}
