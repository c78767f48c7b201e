/*
 * Models a shade remote cell that pairs a slider with open, close and optional side buttons.
 * fromActorShadow works out two-way mode and builds side buttons from the device's visible
 * commands and actions. It then feeds the shadow's state through refreshState, which updates the
 * slider, position and course-time subjects and passes the same map to the open, close and side
 * buttons. Equality and hashing cover configuration fields and category, but not the state
 * subjects or minHeight.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.extensions.action
import io.brivenia.bondapp.shared.extensions.sliderStateKey
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow

import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.extensions.toAnyHashMap

class RemoteShadeSlider(
	val subtype: DeviceSubtype,
	val openButton: RemoteButton,
	val closeButton: RemoteButton,
	val sideButtons: List<RemoteButton>? = null,
	val onlySlider: Boolean = false,
	val isTwoWay: Boolean = false,
	var minHeight: Int? = null
) : RemoteControlCell() {

	val action = subtype.action.value

	override val indentifier: String
		get() = action

	/**
	 * onlySlider picks the compact MIN_SHADE_SLIDER type; for such cells fromActorShadow also
	 * builds no side buttons.
	 */
	override val cellType: RemoteControlCellType =
		if (onlySlider) RemoteControlCellType.MIN_SHADE_SLIDER else RemoteControlCellType.SHADE_SLIDER
	override var category: String? = null
	override var activatedColorResource = R.color.azure

	val sliderState = StateSubject(subtype.sliderStateKey, INITIAL_STATE)
	val currentPositionState = StateSubject("curr_position", INITIAL_CURRENT_POSITION)
	val upCourseTimeState = StateSubject("course_time_up", DEFAULT_COURSE_TIME)
	val downCourseTimeState = StateSubject("course_time_down", DEFAULT_COURSE_TIME)

	override fun refreshState(newState: HashMap<String, Any>) {

		// Only "pend" or "sent" count as in flight; a missing, non-string or other status lets
		// position values through.
		val twoWayStatus = newState["_2way_status"] as? String
		val isSending = twoWayStatus == "pend" || twoWayStatus == "sent"

		// Position values are ignored while a two-way command is still in flight
		if (!isSending) {
			sliderState.updateState(newState, INITIAL_STATE)
			currentPositionState.updateState(newState)
		}

		// Course times and button states are refreshed whatever the two-way status is.
		upCourseTimeState.updateState(newState)
		downCourseTimeState.updateState(newState)

		openButton.refreshState(newState)
		closeButton.refreshState(newState)
		sideButtons?.forEach { it.refreshState(newState) }
	}

	/**
	 * Two cells with the same configuration but different slider positions compare equal, since
	 * the state subjects are not compared.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as RemoteShadeSlider

		return cellType == other.cellType &&
				subtype == other.subtype &&
				category == other.category &&
				action == other.action &&
				openButton == other.openButton &&
				closeButton == other.closeButton &&
				sideButtons == other.sideButtons &&
				onlySlider == other.onlySlider &&
				isTwoWay == other.isTwoWay
	}

	/**
	 * Uses the same fields as equals, so equal cells always hash alike.
	 */
	override fun hashCode(): Int {
		var result = cellType.hashCode()
		result = 31 * result + subtype.hashCode()
		result = 31 * result + (category?.hashCode() ?: 0)
		result = 31 * result + action.hashCode()
		result = 31 * result + openButton.hashCode()
		result = 31 * result + closeButton.hashCode()
		result = 31 * result + (sideButtons?.hashCode() ?: 0)
		result = 31 * result + onlySlider.hashCode()
		result = 31 * result + isTwoWay.hashCode()
		return result
	}

	companion object {
		/**
		 * -1 is the starting value for position and slider state before any state map arrives.
		 */
		const val INITIAL_CURRENT_POSITION = -1L
		const val INITIAL_STATE = -1L
		const val DEFAULT_POSITION = 50
		const val DEFAULT_COURSE_TIME = 10000L

		fun fromActorShadow(actorShadow: ActorShadow,
		                    subtype: DeviceSubtype = DeviceSubtype.ROLLER_SHADE,
		                    onlySlider: Boolean = false,
		                    shouldShowTiltButtons: Boolean = true): RemoteControlCell {

			// Null properties, or actAsOneWay set to true, give a one-way cell.
			val isTwoWay = actorShadow.properties?.isTwoWay == true
							&& actorShadow.properties?.actAsOneWay != true

			val sideButtons = if (onlySlider) null else buildSideButtons(actorShadow, isTwoWay, shouldShowTiltButtons)
			val shade = RemoteShadeSlider(
				subtype = subtype,
				openButton = RemoteButton.buildOpenShadeButton(subtype),
				closeButton = RemoteButton.buildCloseShadeButton(subtype),
				sideButtons = sideButtons,
				onlySlider = onlySlider,
				isTwoWay = isTwoWay)
			// A null state or a failed map conversion leaves the subjects at their initial values.
			actorShadow.state?.let { shade.refreshState(it.toAnyHashMap() ?: return@let) }
			return shade
		}

		private fun buildSideButtons(actorShadow: ActorShadow, isTwoWay: Boolean, shouldShowTiltButtons: Boolean): List<RemoteButton> {

			// Shadows that are not DeviceActorShadow, or have no device shadow, get no side
			// buttons.
			val deviceShadow = (actorShadow as? DeviceActorShadow)?.deviceShadow
				?: return emptyList()

			val sideButtons = mutableListOf<RemoteButton>()

			val validCommands = deviceShadow.commands
				?.filter { command -> !command.hidden }

			// The hold button takes the name of the first visible HOLD command, or "My" when none
			// exists.
			val myAction = RemoteButton.fromAction(DeviceActionType.HOLD.value).apply {
				iconName = "stop"
				name = validCommands
					?.firstOrNull { it.action == DeviceActionType.HOLD.value }
					?.name ?: "My"
			}

			val presetActions =
				validCommands?.filter { it.action == DeviceActionType.PRESET.value }

			// Presets are only shown when the hold command has its own name
			if (myAction.name != "My" && presetActions?.isNotEmpty() == true) {
				// Presets sort by numeric argument, with missing or non-numeric ones as 0;
				// arguments 3, null, 1 give the order null, 1, 3.
				presetActions
					.sortedBy { it.argument?.toString()?.toIntOrNull() ?: 0 }
					.forEach { command ->
						val button = if (isTwoWay) {
							// Two-way presets are built from the bare action plus the command's
							// icon and feedback; one-way presets come from the whole command.
							RemoteButton.fromAction(command.action).apply {
								iconName = command.iconSlug
								feedback = command.feedback
							}
						} else RemoteButton.fromCommand(command)
						// Preset names are cleared in both modes.
						button.name = null
						sideButtons.add(button)
					}
			}

			if (shouldShowTiltButtons && actorShadow.actions.contains(DeviceActionType.TILT_CLOSE.value)) {
				sideButtons.add(
					RemoteButton.fromAction(DeviceActionType.TILT_CLOSE.value).apply {
						iconName = "tilt_minus"
					}
				)
			}

			// The final order is presets, tilt close, hold, tilt open; hold is always included.
			sideButtons.add(myAction)

			if (shouldShowTiltButtons && actorShadow.actions.contains(DeviceActionType.TILT_OPEN.value)) {
				sideButtons.add(
					RemoteButton.fromAction(DeviceActionType.TILT_OPEN.value).apply {
						iconName = "tilt_plus"
					}
				)
			}

			return sideButtons
		}
	}
}
