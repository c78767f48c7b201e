/*
 * Orders schedule rows by device name, then by schedule time once both times are wrapped in
 * SelectableTimeOption, whose own ordering decides the result.
 */
package io.brivenia.bondapp.modules.commons.lists.skeds

import io.brivenia.bondapp.modules.schedules.`when`.SelectableTimeOption
import io.brivenia.bondapp.shared.enums.TimeOption
import brivenia.io.bondcommons.dataclasses.DeviceSchedule
import brivenia.io.bondcommons.enums.DeviceType

data class DeviceScheduleItem(var deviceName: String?,
									var deviceType: DeviceType?,
									var deviceSchedule: DeviceSchedule,
									var isChecked: Boolean?): Comparable<DeviceScheduleItem> {

	override fun compareTo(other: DeviceScheduleItem): Int {
		var result: Int?
		result = other.deviceName?.let {
			deviceName?.compareTo(it)
		}
		if (result != null && result != 0) {
			return result
		}

		// If either schedule's mark and offset do not map to a TimeOption, the two rows count as
		// equal and the method returns 0.
		val selectableTimeOption = TimeOption.from(other.deviceSchedule.time?.mark, other.deviceSchedule.time?.secondsFromMark)
			?.let {
				SelectableTimeOption(it, other.deviceSchedule.time?.secondsFromMark, false)
			} ?:return 0

		val selectedTimeOption = TimeOption.from(deviceSchedule.time?.mark, deviceSchedule.time?.secondsFromMark)
			?.let {
				SelectableTimeOption(it, deviceSchedule.time?.secondsFromMark, false)
			} ?:return 0
		result = selectedTimeOption.compareTo(selectableTimeOption)
		return result
	}

}
