/*
 * Pairs one weekday with whether the schedule currently repeats on it.
 */
package io.brivenia.bondapp.modules.schedules.repeat

import brivenia.io.bondcommons.enums.Weekday

data class SelectableWeekday(
    val weekday: Weekday,
    val isSelected: Boolean
)
