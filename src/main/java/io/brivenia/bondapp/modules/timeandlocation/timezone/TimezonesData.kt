/*
 * Snapshot the picker renders: an optional phone entry plus the filtered list.
 */
package io.brivenia.bondapp.modules.timeandlocation.timezone

data class TimezonesData(
        val phoneTimezone: SelectableTimezone?,
        val availableTimezones: List<SelectableTimezone>
)
