package brivenia.io.bondcommons.dataclasses

/** Represents the time of day that a schedule runs.
 *
 *  The schedule time is expressed using a `Mark` plus a `secondsFromMark`.
 *  The `Mark` is one of the following: `MIDNIGHT`, `SUNRISE`, `SUNSET`, `DAWN`, `DUSK`.
 *  The `secondsFromMark` is an integer number of seconds between the mark and the
 *  desired schedule runtime.  Negative numbers are allowed, for before the mark,
 *  and positive numbers for after the mark.
 *
 *  For example: `SUNSET` plus `-3600` (seconds) means one hour before sunset.
 *
 *  @property mark The mark to which `secondsFromMark` refers.
 *  @property secondsFromMark Number of seconds from the `Mark`.
 */
data class ScheduleTime(val mark: Mark, val secondsFromMark: Long) {
    enum class Mark(val value: String) {
        MIDNIGHT("midnight"),
        SUNRISE("sunrise"),
        SUNSET("sunset"),
        DAWN("dawn"),
        DUSK("dusk");

        /**
         * Matching is exact and case-sensitive, so "Sunset" returns null. The lookup map is
         * rebuilt on every call.
         */
        companion object {
            /** Convert a [String] representation into a [Mark] instance. */
            fun from(value: String) = values().associateBy { it.value }[value]
        }
    }

    /**
     * fromTime(7, 30) gives MIDNIGHT plus (7 * 60 + 30) * 60 = 27000 seconds. The 60L keeps the
     * arithmetic in Long. Hours and minutes are not range-checked.
     */
    companion object {
        /** Instantiates a new `ScheduleTime` in terms of hours and minutes past midnight. */
        fun fromTime(hours: Int, minutes: Int) = ScheduleTime(Mark.MIDNIGHT, (hours * 60L + minutes) * 60)
    }
}
