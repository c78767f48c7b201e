package io.brivenia.bondcommons.pokos

import io.reactivex.subjects.BehaviorSubject
import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.enums.DeviceSubtype

/**
 * Indicates a sends command that can be recorded.
 *
 * @param command the command that can be recorded
 * @param subtype the command subtype, if any
 * @param isRecorded is this command already recorded?
 */
class RecordableCommand(isRecorded: Boolean, val command: DeviceCommand, val subtype: DeviceSubtype?) {

	/**
	 * Sets the field before emitting, so both hold the same state.
	 */
	var isRecorded: Boolean = isRecorded
		// The subject holds a value unless terminated. Since callers get the subject itself and
		// could complete it, the field is the fallback.
		get() = isRecordedBehavior.value ?: field
		set(value) {
			field = value
			isRecordedBehavior.onNext(value)
		}

	/**
	 * Emits the current state on subscribe, then each isRecorded value set.
	 */
	val isRecordedBehavior: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(isRecorded)
}
