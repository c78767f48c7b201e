/*
 * Pairs a schedule with its actor's shadow and a nullable checked flag, and sorts these pairs by
 * actor name first, then by schedule time.
 */
package io.brivenia.bondapp.modules.commons.lists.skeds

import io.brivenia.bondapp.modules.schedules.`when`.SelectableTimeOption
import io.brivenia.bondapp.shared.enums.TimeOption
import io.brivenia.bondapp.shared.pokos.ActorShadow
import brivenia.io.bondcommons.dataclasses.BondSchedule

data class BondScheduleItem(
        val actorShadow: ActorShadow,
        var bondSchedule: BondSchedule,
        var isChecked: Boolean?
): Comparable<BondScheduleItem> {

    override fun compareTo(other: BondScheduleItem): Int {
        val resultName = this.actorShadow.name.compareTo(other.actorShadow.name)
        if (resultName != 0) return resultName

        // Same actor name: compare by schedule time option
        val otherMark = TimeOption.from(other.bondSchedule.time?.mark, other.bondSchedule.time?.secondsFromMark)
        // The other item's time is converted first. If either side gives no TimeOption, the code
        // falls through and the two items rank equal.
        if (otherMark != null) {
            val otherOption = SelectableTimeOption(otherMark, other.bondSchedule.time?.secondsFromMark, false)
            val mark = TimeOption.from(bondSchedule.time?.mark, bondSchedule.time?.secondsFromMark)
            if (mark != null) {
                val option = SelectableTimeOption(mark, bondSchedule.time?.secondsFromMark, false)
                // Both times are wrapped as unselected SelectableTimeOption values, so the order
                // comes from their own comparison.
                return option.compareTo(otherOption)
            }
        }

        return 0
    }

}
