/*
 * Base for slider cells whose integer value is mirrored into a BehaviorSubject, so observers
 * receive each change. Values at or below INITIAL_VALUE count as unknown: getSafeLabel shows a
 * string resource and getSafeValue substitutes UNKNOWN_VALUE. Subclasses supply the title, range,
 * step, state key and label formatter.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import android.content.Context

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.reactivex.subjects.BehaviorSubject

abstract class RemoteSlider(var action: String) : RemoteControlCell() {

	open var buttonState: RemoteControlState = RemoteControlState.ACTIVE

	private var fieldValue: Int = INITIAL_VALUE
	val valueBehaviorSubject = BehaviorSubject.createDefault(INITIAL_VALUE)

	/**
	 * Setter changes the internal value and emits to [valueBehaviorSubject].
	 * Getter prefers the subject's current value and falls back to the internal one.
	 */
	var value : Int
		get() = valueBehaviorSubject.value ?: fieldValue
		set(newValue) {
			fieldValue = newValue
			valueBehaviorSubject.onNext(newValue)
		}

	fun getSafeLabel(newValue: Int, context: Context): String {
		// For example, -1 gives the unknown string, while 40 gives the formatter's text or "40"
		// when there is no formatter.
		return if (newValue <= INITIAL_VALUE) {
			context.getString(R.string.unknown)
		} else valueLabelFormatter?.invoke(newValue) ?: newValue.toString()
	}

	fun getSafeValue(newValue: Int): Int {
		// For example, -1 gives 50, while 0 stays 0.
		return if (newValue <= INITIAL_VALUE) UNKNOWN_VALUE else newValue
	}

	abstract var title: String?
	abstract var shouldShowTitle: Boolean
	abstract var sliderStateKey: String?
	abstract var feedback: String?
	abstract var valueLabelFormatter: ((Int) -> String)?

	abstract var minValue: Int
	abstract var maxValue: Int
	abstract var sliderStep: Int

	companion object {
		const val INITIAL_VALUE = -1
		const val UNKNOWN_VALUE = 50
	}
}
