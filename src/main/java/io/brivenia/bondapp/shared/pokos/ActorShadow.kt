/*
 * Describes one controllable actor: its name, IDs, state, types, actions, schedules and shadows,
 * and derives UI capability flags from them. Subclasses set these values through the constructor.
 * The kind checks test which subclass the object is. The shade and light flags match the type list
 * against supported action strings. They are recomputed on every read, so they always follow the
 * constructor values.
 */
package io.brivenia.bondapp.shared.pokos

import com.google.gson.JsonObject

import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType

abstract class ActorShadow(
    val name: String,
    val bondIDs: List<String>,
    val bondActor: BondActor,
    val state: JsonObject?,
    val types: List<DeviceType>,
    val subtypes: List<DeviceSubtype>,
    val properties: DeviceProperties?,
    val actions: List<String>,
    val scheduleOwner: BondSchedule.Owner,
    val schedules: List<BondSchedule>?,
    val bondShadows: List<BondShadow>,
) {

    /**
     * Instances of other subclasses, such as ChannelActorShadow, return false for this and the two
     * kind checks below.
     */
    val isDevice get() = this is DeviceActorShadow

    val isGroup get() = this is GroupActorShadow

    val isScene get() = this is SceneActorShadow

    val hasShade get() = types.contains(DeviceType.SHADES)
    /**
     * Passes if any of the three slider checks below passes; the sheer and blackout pair is not
     * part of it.
     */
    val isShadeWithSlider
        get() = isShadeWithPositionSlider
                || isShadeWithTDBUSlider
                || isShadeWithTiltSlider
    val isShadeWithPositionSlider
        get() = hasShade
                && actions.contains(DeviceActionType.SET_POSITION.value)
    /**
     * Both rail actions must be present; a shade with only the upper rail action gives false.
     */
    val isShadeWithTDBUSlider
        get() = hasShade
                && actions.containsAll(
            setOf(
                DeviceActionType.SET_UPPER_RAIL_POSITION.value,
                DeviceActionType.SET_LOWER_RAIL_POSITION.value
            )
        )
    val isShadeWithTiltSlider
        get() = hasShade
                && actions.contains(DeviceActionType.SET_TILT_POSITION.value)
    val isShadeWithSheerBlackoutSliders
        get() = hasShade
                && actions.containsAll(
            setOf(
                DeviceActionType.SET_SHEER_POSITION.value,
                DeviceActionType.SET_BLACKOUT_POSITION.value
            )
        )
    /**
     * Needs the sheer and blackout actions plus brightness or color temperature: [sheer, blackout,
     * brightness] gives true, while [sheer, brightness] gives false.
     */
    val isShadeWithAura
        get() = (hasShade && isShadeWithSheerBlackoutSliders &&
                actions.any {
                    it in setOf(
                        DeviceActionType.SET_BRIGHTNESS.value,
                        DeviceActionType.SET_COLOR_TEMP.value,
                    )
                })

    /**
     * Uses only the LIGHT type and the brightness action.
     */
    val isLightWithSlider
        get() =
            types.contains(DeviceType.LIGHT)
                    && actions.contains(DeviceActionType.SET_BRIGHTNESS.value)
}
