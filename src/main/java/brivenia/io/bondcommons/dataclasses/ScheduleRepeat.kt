package brivenia.io.bondcommons.dataclasses

import brivenia.io.bondcommons.enums.Weekday

/** An object that specifies one or more days of week for schedule repetition.
 *
 *  @param daysOfWeek `List` of weekdays for which the schedule repeats.
 */
data class ScheduleRepeat(var daysOfWeek: List<Weekday>) {

    /**
     * Return the days of week as a list of booleans, one per `Weekday` in declaration
     * order, representing whether the corresponding `Weekday` is present in the
     * days-of-week list.
     */
    fun toBooleanList(): List<Boolean> = Weekday.values().map { daysOfWeek.contains(it) }

    /**
     * Comparison depends on list order, so the same days in a different order are unequal, even
     * though toBooleanList returns the same result for both.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScheduleRepeat) return false
        if (daysOfWeek != other.daysOfWeek) return false
        return true
    }

    override fun hashCode(): Int = daysOfWeek.hashCode()

    override fun toString(): String = "ScheduleRepeat(daysOfWeek=$daysOfWeek)"

    /**
     * In fromBooleanList, a list shorter than the weekday count leaves the remaining days
     * unselected. Indexes for which Weekday.from yields null are dropped.
     */
    companion object {
        /** Instantiate a new instance from a list of booleans.
         *
         *  @param list A boolean list.  The boolean at index `i` selects the weekday
         *  given by `Weekday.from(i)`.
         *  @return A new instance.
         */
        fun fromBooleanList(list: List<Boolean>): ScheduleRepeat =
            ScheduleRepeat(list
                .mapIndexedNotNull { idx, isToday -> if (isToday) Weekday.from(idx) else null }
            )
    }
}
