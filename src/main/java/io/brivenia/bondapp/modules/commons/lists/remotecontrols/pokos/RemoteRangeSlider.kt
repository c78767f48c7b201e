/*
 * Position slider row for a shade, paired with an open and a close button and built from an actor
 * shadow. Device state comes in through refreshState, which turns the two rail position keys into
 * the observable values list and forwards the same map to both buttons.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.extensions.getAsInt
import brivenia.io.bondcommons.extensions.toAnyHashMap

class RemoteRangeSlider(val openButton: RemoteButton, val closeButton: RemoteButton) : RemoteControlCell() {

    companion object {
        fun fromActorShadow(actor: ActorShadow): RemoteRangeSlider {
            // If the actor's state or its converted map is null, the slider keeps its default
            // values of 50 and 50.
            return RemoteRangeSlider(RemoteButton.buildOpenShadeButton(), RemoteButton.buildCloseShadeButton()).apply {
                actor.state?.toAnyHashMap()?.let { refreshState(it) }
            }
        }
    }

    override val cellType: RemoteControlCellType = RemoteControlCellType.RANGE_SLIDER
    override var category: String? = null

    val action = DeviceActionType.SET_POSITION.value
    /**
     * Order matters: values[0] is the upper rail and values[1] the lower rail.
     */
    private val stateKeys = listOf("upper_rail_position", "lower_rail_position")

    private val defaultValues = listOf(50, 50)
    override var activatedColorResource: Int = R.color.bright_cyan

    private var lastValues: List<Int> = defaultValues
    val valuesBehaviorSubject = BehaviorSubject.createDefault(defaultValues)
    var values: List<Int>
        get() = valuesBehaviorSubject.value ?: lastValues
        set(value) {
            lastValues = value
            valuesBehaviorSubject.onNext(value)
        }

    // missing or non-numeric positions become -1
    override fun refreshState(newState: HashMap<String, Any>) {
        // For example, a map with upper_rail_position 30 and no lower key gives [30, -1].
        values = stateKeys.map { newState[it]?.getAsInt() ?: -1 }
        openButton.refreshState(newState)
        closeButton.refreshState(newState)
    }

    /**
     * Always the SET_POSITION action value, so every slider has the same identifier.
     */
    override val indentifier: String
        get() = action

    /**
     * Position values are not compared, so two sliders differ only by category and their two
     * buttons. hashCode mixes the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteRangeSlider

        if (cellType != other.cellType) return false
        if (category != other.category) return false
        if (action != other.action) return false
        if (openButton != other.openButton) return false
        if (closeButton != other.closeButton) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + action.hashCode()
        result = 31 * result + openButton.hashCode()
        result = 31 * result + closeButton.hashCode()
        return result
    }

}
