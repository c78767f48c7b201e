/*
 * Numbers the weekdays from SUNDAY as 0 to SATURDAY as 6.
 */
package brivenia.io.bondcommons.enums

enum class Weekday(val value: Int) {
    SUNDAY(0),
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6);

    companion object {
        /**
         * Holds all seven days in declaration order, Sunday first.
         */
        val everyday = values().asList()
        /**
         * Returns null outside 0..6, e.g. for 7.
         */
        fun from(value: Int) = Weekday.values().associateBy(Weekday::value)[value]
    }
}
