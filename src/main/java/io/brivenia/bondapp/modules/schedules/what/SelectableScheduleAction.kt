/*
 * One row of the schedule action picker: action, argument choices, picker kind, selection.
 */
package io.brivenia.bondapp.modules.schedules.what

import brivenia.io.bondcommons.dataclasses.DeviceActionType

data class SelectableScheduleAction(
    val action: DeviceActionType,
    val possibleArguments: List<Any>?,
    val pickerType: String? = null,
    var argument: Any?,
    val isSelected: Boolean
)
