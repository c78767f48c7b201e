/*
 * Models one state-chip remote control cell whose shown values come from chosen keys of a device
 * state map. The current map lives in a BehaviorSubject, so views that subscribe get the latest
 * map at once. refreshState merges incoming device state into that map and emits it again.
 * Formatters, icon name and the activity check set how the cell renders. fromAuraDevice builds a
 * light cell seeded from an actor shadow. Equality covers configuration only, not the live state.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos

import com.airbnb.lottie.LottieComposition

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import brivenia.io.bondcommons.extensions.getAsInt
import brivenia.io.bondcommons.extensions.toAnyHashMap

class RemoteState(
    val stateKeys: List<String>,
    val formatters: List<((state: Any?) -> String)>,
    val iconName: String,
    val checkIsActive: ((state: HashMap<String, Any>) -> Boolean) = { true },
    val actor: ActorShadow? = null,
    val activatedStroke: Int = R.color.marigold,
    val activatedColor: Int = R.color.light_yellow,
    override val indentifier: String? = null,
    override val cellType: RemoteControlCellType = RemoteControlCellType.STATE_CHIP_BUTTON
): RemoteControlCell() {
    // Starts from activatedColor but can be changed later, and is left out of equals and hashCode.
    override var activatedColorResource: Int = activatedColor
    override var category: String? = null
    // Returned by state when the subject holds no value.
    private var lastState: HashMap<String, Any> = hashMapOf()
    val stateBehaviorSubject: BehaviorSubject<HashMap<String, Any>> = BehaviorSubject.createDefault(hashMapOf())

    // Each read calls the helper again and returns a new Single.
    val activeIconComposition: Single<LottieComposition>
        get() = IconHelper.fetchLottieIconComposition(iconName, true)
    val inactiveIconComposition: Single<LottieComposition>
    get() = IconHelper.fetchLottieIconComposition(iconName, false)

    var state: HashMap<String, Any>
        get() = stateBehaviorSubject.value ?: lastState
        set(value) {
            lastState = value
            stateBehaviorSubject.onNext(value)
        }

    // Copies only keys listed in stateKeys whose new values are non-null, into the map the subject
    // already holds; other keys keep their old values. For example, with keys brightness,
    // color_temp and light, newState {brightness: 40, speed: 2} changes only brightness.
    override fun refreshState(newState: HashMap<String, Any>) {
        stateKeys.forEach {
            val newValue = newState[it]
            if (newValue != null) {
                state[it] = newValue
            }
        }
        // Emits the same map instance again, now changed, so subscribers see the merge.
        stateBehaviorSubject.onNext(state)
    }

    companion object {
        fun fromAuraDevice(actorShadow: ActorShadow): RemoteState {
            val state = RemoteState(
                listOf("brightness", "color_temp", "light"),
                formatters = listOf({ state ->
                    val percentage = (state?.toString()?.toInt() ?: 0)
                    "${(percentage ?: 0)}%"
                }, {
                    // Turns 2700 into "2700K"; null gives "0K".
                    val kelvin = (it?.toString()?.toInt() ?: 0)
                    "$kelvin K".replace(" ", "")
                }),
                iconName = "light_color",
                checkIsActive = {
                    val light = it["light"]?.getAsInt()
                    light == 1
                },
                actor = actorShadow
            )
            // Seeds the cell from the shadow's current state, if it has one.
            actorShadow.state?.toAnyHashMap()?.let {
                state.refreshState(it)
            }
            return state
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteState

        if (cellType != other.cellType) return false
        if (category != other.category) return false
        if (stateKeys != other.stateKeys) return false
        if (formatters != other.formatters) return false
        if (iconName != other.iconName) return false
        if (checkIsActive != other.checkIsActive) return false
        if (activatedStroke != other.activatedStroke) return false
        if (activatedColor != other.activatedColor) return false
        if (indentifier != other.indentifier) return false

        return true
    }

    // Mixes the same fields that equals compares, so the two stay consistent.
    override fun hashCode(): Int {
        var result = cellType.hashCode()
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + stateKeys.hashCode()
        result = 31 * result + formatters.hashCode()
        result = 31 * result + iconName.hashCode()
        result = 31 * result + checkIsActive.hashCode()
        result = 31 * result + activatedStroke
        result = 31 * result + activatedColor
        result = 31 * result + (indentifier?.hashCode() ?: 0)
        return result
    }


}
