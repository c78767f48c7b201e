/*
 * Builds the list of remote-control cells (sliders, buttons, headers and a color picker) for a
 * device, actor or group, choosing each cell from the device types, the action strings and the
 * device properties. buildActorRemote is the main path. It turns action strings into
 * DeviceActionType values and runs the shade, light, heater and fan builders in that order. If
 * none of them produced a cell, it falls back to plain buttons, then pushes the current state map
 * into every cell through refreshState. Most builders read section titles and categories from the
 * Context's string resources. A missing max speed is reported through BondLogger and replaced by
 * 3.
 */
package io.brivenia.bondapp.shared

import android.content.Context

import com.google.gson.JsonObject

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.enums.RemoteControlCellType
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonArcSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorTemperatureSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteHeader
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteRangeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteState
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.CommandHelper
import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.DeviceGroup
import brivenia.io.bondcommons.LoggerInterface
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.exceptions.LoggerFakeException
import brivenia.io.bondcommons.extensions.toArrayList
import brivenia.io.bondcommons.extensions.toAnyHashMap

object RemoteHelper {

    /**
     * True when at least one cell is a shade slider, a range slider, or an arc slider whose
     * matchParentHeight is set. An arc slider with matchParentHeight false does not count, and an
     * empty list gives false.
     */
    fun shouldCenterContent(controls: List<RemoteControlCell>): Boolean {
        return controls.any {
            it is RemoteShadeSlider || it is RemoteRangeSlider || (it is RemoteButtonArcSlider && it.matchParentHeight)
        }
    }

    /**
     * Adds plain RemoteSlider cells to the shouldCenterContent test, so any list that passes that
     * test also passes this one. An empty list gives false.
     */
    fun hasAnySlider(controls: List<RemoteControlCell>): Boolean {
        return shouldCenterContent(controls) || controls.any { it is RemoteSlider }
    }

    /**
     * Wraps the device and bond shadows in a DeviceActorShadow so both overloads share one
     * decision path.
     */
    fun buildShadeSliderRemote(deviceShadow: DeviceShadow, bondShadow: BondShadow): List<RemoteControlCell> {
        return buildShadeSliderRemote(DeviceActorShadow(deviceShadow, bondShadow))
    }

    /**
     * A shade with the TDBU flag gets a single range slider and nothing else. Otherwise,
     * sheer/blackout sliders take priority over the position slider, and a tilt arc slider is
     * appended on its own whenever the tilt flag is set. For example, a position-plus-tilt shade
     * yields the position slider (with tilt buttons) followed by the tilt arc slider. An actor
     * with none of these flags yields an empty list.
     */
    fun buildShadeSliderRemote(actor: ActorShadow): List<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        if (actor.isShadeWithTDBUSlider) {
            controls.add(RemoteRangeSlider.fromActorShadow(actor))
        }
        else {
            // Shade with sheer/blackout sliders.
            if (actor.isShadeWithSheerBlackoutSliders) {
                // The Aura state cell is added before the two sliders, so it comes first in the
                // list.
                if (actor.isShadeWithAura) {
                    controls.add(RemoteState.fromAuraDevice(actor))
                }
                controls.addAll(listOf(RemoteShadeSlider.fromActorShadow(actor, DeviceSubtype.SHEER, true), RemoteShadeSlider.fromActorShadow(actor, DeviceSubtype.BLACKOUT, true)))
                // Shade with position/tilt sliders.
            } else if (actor.isShadeWithPositionSlider) {
                // shouldShowTiltButtons follows the tilt flag. A shade with both position and tilt
                // therefore shows tilt buttons on this slider and also receives the separate tilt
                // arc slider below.
                controls.add(RemoteShadeSlider.fromActorShadow(actor, shouldShowTiltButtons = actor.isShadeWithTiltSlider))
            }
            // Shade with tilt slider.
            if (actor.isShadeWithTiltSlider) {
                // The arc slider sends SET_TILT_POSITION, while its chip uses TOGGLE_TILT for both
                // of its actions, so every chip press sends the same command.
                val action = DeviceActionType.SET_TILT_POSITION.value
                val chipButton = RemoteButton.fromActions(
                        DeviceActionType.TOGGLE_TILT.value,
                        DeviceActionType.TOGGLE_TILT.value).apply {
                    iconName = "tilt"
                    // The feedback expression 1==1 is constant, so the chip's feedback does not
                    // depend on device state.
                    feedback = "1==1"
                }
                val tiltSlider = RemoteButtonArcSlider.fromAction(action, chipButton).apply {
                    sliderStateKey = "tilt_position"
                    // Labels show the raw integer with a degree sign, for example 45 becomes
                    // "45º".
                    valueLabelFormatter = { value: Int -> value.toInt().toString() + "º" }
                    // Each bound falls back on its own. Properties with minTilt null and maxTilt
                    // 180 give a range of 0 to 180, and null properties give 0 to 90.
                    minValue = actor.properties?.minTilt ?: 0
                    maxValue = actor.properties?.maxTilt ?: 90
                    cellType = RemoteControlCellType.TILT_ARC_SLIDER
                    activatedColorResource = R.color.bright_cyan
                }
                controls.add(tiltSlider)
            }
        }
        return controls
    }

    /**
     * Produces exactly one arc light slider. Action strings that fromString maps to null are
     * dropped first, and the slider is disabled when SET_BRIGHTNESS is absent.
     */
    fun buildLightSliderRemote(deviceShadow: DeviceShadow, appContext: Context): List<RemoteControlCell> {
        val controls = listOf(buildLightArcSlider(deviceShadow.actions.mapNotNull { DeviceActionType.fromString(it) }, appContext))
        return controls
    }

    /**
     * Sections are appended in a fixed order (shades, light, heater, ceiling fan), so an actor
     * with several types gets them stacked in that order. The state refresh runs last, so it
     * reaches fallback buttons too.
     */
    fun buildActorRemote(actor: ActorShadow, appContext: Context): List<RemoteControlCell> {
        // Strings for which DeviceActionType.fromString returns null are dropped, so the section
        // builders only ever see recognised actions.
        val deviceActions = actor.actions.mapNotNull { DeviceActionType.fromString(it) }
        val controls = mutableListOf<RemoteControlCell>()
        if (actor.types.contains(DeviceType.SHADES)) {
            controls.addAll(buildShadeRemote(actor, appContext))
        }
        if (actor.types.contains(DeviceType.LIGHT)) {
            controls.addAll(buildLightRemote(actor, deviceActions, appContext))
        }
        if (actor.types.contains(DeviceType.HEATER)) {
            val heaterSectionName = appContext.getString(R.string.heater)
            // buildHeaterRemote returns null when TOGGLE_POWER is missing. In that case no heater
            // slider and no heater timer are added.
            buildHeaterRemote(actor, heaterSectionName)?.let {
                controls.add(it)
                // For a device actor, the heater slider is set not to match parent height, and
                // timer buttons are added with the heater section as their category. Other actors
                // get the heater slider alone.
                if (actor.isDevice) {
                    it.matchParentHeight = false
                    val timerSectionName = appContext.getString(R.string.timer)
                    controls.addAll(buildTimerButtons(timerSectionName, deviceActions, heaterSectionName))
                }
            }
        }
        if (actor.types.contains(DeviceType.CEILING_FAN)) {
            controls.addAll(buildFanRemote(deviceActions, appContext, actor))
        }
        // The fallback runs only when every section produced nothing. A SHADES actor always gets
        // at least the buttons built in buildShadeRemote, unless those are empty too.
        if (controls.isEmpty()) {
            controls.addAll(createButtonsFromActions(actor, appContext).toArrayList())
        }
        // Without a state object no cell is refreshed, and the cells keep whatever state their
        // builders gave them.
        actor.state?.toAnyHashMap()?.let {
            controls.forEach { control -> control.refreshState(it) }
        }
        return controls
    }

    /**
     * Returns untitled light sliders with state applied. Unlike buildLightRemote, it never adds a
     * color picker, chip buttons or an arc slider.
     */
    fun buildLightSection(actor: ActorShadow, appContext: Context): List<RemoteControlCell> {
        val deviceActions = actor.actions.mapNotNull { DeviceActionType.fromString(it) }
        val controls = buildLightSliders(actor, deviceActions, appContext, shouldShowTitle = false)
        actor.state?.toAnyHashMap()?.let {
            controls.forEach { control -> control.refreshState(it) }
        }
        return controls
    }

    fun createButtonsFromActions(actor: ActorShadow, appContext: Context): List<RemoteControlCell> {
        // Uses the first listed type, or GENERIC when the list is empty; the remaining types are
        // ignored for command creation.
        val type = actor.types.firstOrNull() ?: DeviceType.GENERIC
        var maxSpeed = actor.properties?.maxSpeed
        if (maxSpeed == null) {
            val message = "SBB max_speed is null. BondIDs: ${actor.bondIDs}"
            val logger: LoggerInterface = BondLogger
            // stackTrace[0] is the frame where the Throwable is created, so the reported location
            // is this method's file and line. The error is logged before maxSpeed falls back to 3.
            val element = Throwable().stackTrace[0]
            logger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
            maxSpeed = 3
        }
        // Unlike the group overload, this path passes subtypes and the Context on to the cell
        // conversion.
        return createRemoteButtonsFromActions(actor.actions, type, maxSpeed, actor.state, actor.subtypes, appContext)
    }

    /**
     * Group variant: redundant toggle actions are stripped before command creation, and a missing
     * maxSpeed becomes 0 without any error being logged.
     */
    fun createButtonsFromActions(group: DeviceGroup): List<RemoteControlCell> {
        val actions = filterToggleActions(group.actions)
        // LIGHT wins whenever it appears anywhere in types. For example, [CEILING_FAN, LIGHT]
        // gives LIGHT, [CEILING_FAN] gives CEILING_FAN, and null or empty types give GENERIC.
        val type = if (group.types?.contains(DeviceType.LIGHT) == true) { DeviceType.LIGHT } else { group.types?.firstOrNull() ?: DeviceType.GENERIC }
        val maxSpeed = group.properties?.maxSpeed ?: 0
        return createRemoteButtonsFromActions(actions, type, maxSpeed, group.state)
    }

    /**
     * Commands from CommandHelper are converted one by one into cells using the state map.
     * Conversions that return null are dropped, and only RemoteButton cells are kept, so any other
     * cell type produced here is discarded.
     */
    private fun createRemoteButtonsFromActions(
            actions: List<String>,
            type: DeviceType,
            maxSpeed: Int,
            state: JsonObject?,
            subtypes: List<DeviceSubtype>? = null,
            appContext: Context? = null
    ): List<RemoteControlCell> {
        return CommandHelper.createCommandsFromActionsFirebase(actions, type, maxSpeed)
                .mapNotNull { RemoteControlCell.fromCommand(it, state?.toAnyHashMap(), subtypes, appContext) }
                .filterIsInstance<RemoteButton>()
    }

    /**
     * For each on/off/toggle triple, the toggle action is removed when all three are present,
     * which keeps the explicit on and off actions. For example, [turn_on, turn_off, toggle_power,
     * set_speed] becomes [turn_on, turn_off, set_speed], while [turn_on, toggle_power] is returned
     * unchanged.
     */
    private fun filterToggleActions(actions: List<String>): ArrayList<String> {

        // A local pairing of the three actions that must all be present with the one action to
        // remove.
        class ActionsTuple(
                val actionList:List<String>,
                val actionToDelete:String
        )

        val actionsTuples =
                listOf(
                    ActionsTuple(listOf(
                            DeviceActionType.TURN_ON.value,
                            DeviceActionType.TURN_OFF.value,
                            DeviceActionType.TOGGLE_POWER.value
                        ), DeviceActionType.TOGGLE_POWER.value),
                    ActionsTuple(listOf(
                            DeviceActionType.TURN_LIGHT_ON.value,
                            DeviceActionType.TURN_LIGHT_OFF.value,
                            DeviceActionType.TOGGLE_LIGHT.value
                    ), DeviceActionType.TOGGLE_LIGHT.value),
                    ActionsTuple(listOf(
                            DeviceActionType.TURN_UP_LIGHT_ON.value,
                            DeviceActionType.TURN_UP_LIGHT_OFF.value,
                            DeviceActionType.TOGGLE_UP_LIGHT.value
                    ),DeviceActionType.TOGGLE_UP_LIGHT.value),
                    ActionsTuple(listOf(
                            DeviceActionType.TURN_DOWN_LIGHT_ON.value,
                            DeviceActionType.TURN_DOWN_LIGHT_OFF.value,
                            DeviceActionType.TOGGLE_DOWN_LIGHT.value
                    ), DeviceActionType.TOGGLE_DOWN_LIGHT.value),
                    ActionsTuple(listOf(
                            DeviceActionType.OPEN.value,
                            DeviceActionType.CLOSE.value,
                            DeviceActionType.TOGGLE_OPEN.value
                    ), DeviceActionType.TOGGLE_OPEN.value))

        // Each containsAll check runs against the original list while removals go to a copy, so
        // removing one toggle never changes whether another triple matches. remove deletes only
        // the first occurrence, so a duplicated toggle action leaves one copy behind.
        val filteredActions = actions.toArrayList()
        actionsTuples.forEach { tuple ->
            if (actions.containsAll(tuple.actionList))
                filteredActions.remove(tuple.actionToDelete)
        }
        return filteredActions
    }
    private fun buildShadeRemote(actorShadow: ActorShadow, appContext: Context): List<RemoteControlCell> {
        // Slider shades go through buildShadeSliderRemote unchanged. Other shades get fallback
        // buttons, each stamped in place with the shades category.
        return if (actorShadow.isShadeWithSlider)
            buildShadeSliderRemote(actorShadow)
        else
            createButtonsFromActions(actorShadow, appContext).map { it.apply {
                category = appContext.getString(R.string.shades)
            } }
    }

    /**
     * Starts with a light section: sliders when SET_BRIGHTNESS is present, otherwise chip buttons,
     * which can be empty. Then come speed, timer, breeze, direction and home-shield cells. Each is
     * gated by its own action and filed under the ceiling-fan category, so a fan with no matching
     * actions yields an empty list.
     */
    private fun buildFanRemote(deviceActions: List<DeviceActionType>, appContext: Context, actorShadow: ActorShadow): ArrayList<RemoteControlCell> {
        val controls = arrayListOf<RemoteControlCell>()
        // Light section
        controls.addAll(if (deviceActions.contains(DeviceActionType.SET_BRIGHTNESS))
            buildLightSliders(actorShadow, deviceActions, appContext)
        else
            buildLightChipButtons(actorShadow, deviceActions, appContext))
        val fanSectionName = appContext.getString(R.string.ceiling_fan)
        // Fan section
        controls.addAll(buildFanSpeed(appContext, deviceActions, actorShadow.properties, fanSectionName))
        val timerSectionName = appContext.getString(R.string.timer)
        controls.addAll(buildTimerButtons(timerSectionName, deviceActions, fanSectionName))
        controls.addAll(buildBreezeButton(appContext, deviceActions, fanSectionName))
        controls.addAll(buildDirectionButtons(appContext, deviceActions, fanSectionName))
        controls.addAll(buildHomeShieldButton(appContext, deviceActions, fanSectionName))

        return controls
    }

    /**
     * Branch order decides the layout. HSV with brightness or color temperature gives a picker
     * plus untitled sliders. HSV alone gives a picker plus untitled chips. Brightness alone gives
     * an arc slider. Any color temperature gives titled sliders. Up/down toggles give chips.
     * Anything else gives a disabled arc slider. For example, [SET_BRIGHTNESS, SET_COLOR_TEMP]
     * skips the arc-slider branch and yields a brightness slider and a color temperature slider.
     */
    fun buildLightRemote(actor: ActorShadow? = null, deviceActions: List<DeviceActionType>, appContext: Context): ArrayList<RemoteControlCell> {
        val controls = arrayListOf<RemoteControlCell>()
        // If actions for both color picker and brightness/color temp
        val hasHSV = deviceActions.contains(DeviceActionType.SET_HSV)
        val hasBrightness = deviceActions.contains(DeviceActionType.SET_BRIGHTNESS)
        val hasColorTemp = deviceActions.contains(DeviceActionType.SET_COLOR_TEMP)
        // The combined check must come before the HSV-only branch, otherwise a color light with
        // brightness would lose its sliders.
        if (hasHSV && (hasBrightness || hasColorTemp)) {
            controls.add(buildColorPicker(appContext))
            controls.addAll(buildLightSliders(actor, deviceActions, appContext, shouldShowTitle = false))
        }
        // Only color picker no slider
        else if (hasHSV) {
            controls.add(buildColorPicker(appContext))
            controls.addAll(buildLightChipButtons(actor, deviceActions, appContext, shouldShowTitle = false))
        }
        else if (hasBrightness && !hasColorTemp) {
            controls.add(buildLightArcSlider(deviceActions, appContext))
        }
        // Only sliders no color picker
        else if (hasBrightness || hasColorTemp) {
            controls.addAll(buildLightSliders(actor, deviceActions, appContext))
        }
        else if (deviceActions.contains(DeviceActionType.TOGGLE_UP_LIGHT) || deviceActions.contains(DeviceActionType.TOGGLE_DOWN_LIGHT)) {
            controls.addAll(buildLightChipButtons(actor, deviceActions, appContext))
        }
        else {
            controls.add(buildLightArcSlider(deviceActions, appContext))
        }
        return controls
    }

    /**
     * Returns a cell only when TOGGLE_POWER is present. The chip sends TURN_OFF/TURN_ON, and the
     * heat slider is disabled without SET_HEAT while the chip still works. For example,
     * [toggle_power, turn_on, turn_off] gives a disabled slider with a working power chip.
     */
    private fun buildHeaterRemote(actorShadow: ActorShadow, sectionName: String): RemoteButtonArcSlider? {
        val deviceActions = actorShadow.actions.mapNotNull { DeviceActionType.fromString(it) }
        // Show section if heater has toggle power action
        if (deviceActions.contains(DeviceActionType.TOGGLE_POWER)) {
            val chip = RemoteButton.fromActions(
                    DeviceActionType.TURN_OFF.value,
                    DeviceActionType.TURN_ON.value).apply {
                iconName = "heater_color"
            }
            return RemoteButtonArcSlider.fromAction(DeviceActionType.SET_HEAT.value, chip).apply {
                title = sectionName
                maxValue = 100
                // Feedback reads the shared power flag, so the heater shows active whenever
                // state.power is 1.
                feedback = "state.power==1"
                category = sectionName
                sliderStateKey = "heat"
                activatedColorResource = R.color.heat_red
                valueLabelFormatter = { value: Int -> value.toInt().toString() + "%" }
                sliderEnabled = deviceActions.contains(DeviceActionType.SET_HEAT)
            }
        }
        return null
    }

    /**
     * A color picker that sends SET_HSV and is filed under the light category.
     */
    private fun buildColorPicker(appContext: Context): RemoteControlCell =
            RemoteColorPicker.fromAction(DeviceActionType.SET_HSV.value).apply {
                category = appContext.getString(R.string.light)
            }

    /**
     * Without up/down brightness actions, a single SET_BRIGHTNESS slider is built whether or not
     * SET_BRIGHTNESS itself is present. With them, one slider is built per up/down action under
     * the lights section. A color temperature slider is appended in either case when
     * SET_COLOR_TEMP exists.
     */
    private fun buildLightSliders(actorShadow: ActorShadow?, deviceActions: List<DeviceActionType>, appContext: Context, shouldShowTitle: Boolean = true): List<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        // If only light actions
        if (!deviceActions.contains(DeviceActionType.SET_UP_LIGHT_BRIGHTNESS) && !deviceActions.contains(DeviceActionType.SET_DOWN_LIGHT_BRIGHTNESS)) {
            val chip = RemoteButton.fromActions(
                    DeviceActionType.TURN_LIGHT_OFF.value,
                    DeviceActionType.TURN_LIGHT_ON.value)
            chip.iconName = "light_color"
            // Make light slider
            val slider = RemoteButtonSlider.fromAction(DeviceActionType.SET_BRIGHTNESS.value, chip).apply {
                title = appContext.getString(R.string.light)
                category = appContext.getString(R.string.light)
                this.shouldShowTitle = shouldShowTitle
                maxValue = 100
                feedback = "state.light==1"
                sliderStateKey = "brightness"
                activatedColorResource = R.color.marigold
                valueLabelFormatter = { value: Int -> value.toInt().toString() + "%" }
            }
            controls.add(slider)
        }
        else {
            val lightSectionName = appContext.getString(R.string.lights)
            // If up light actions
            if (deviceActions.contains(DeviceActionType.SET_UP_LIGHT_BRIGHTNESS)) {
                val chip = RemoteButton.fromActions(
                        DeviceActionType.TURN_UP_LIGHT_OFF.value,
                        DeviceActionType.TURN_UP_LIGHT_ON.value
                ).apply {
                    iconName = "top_light_color"
                }
                // Make top light slider
                val slider = RemoteButtonSlider.fromAction(DeviceActionType.SET_UP_LIGHT_BRIGHTNESS.value, chip).apply {
                    title = appContext.getString(R.string.up_light)
                    category = lightSectionName
                    this.shouldShowTitle = shouldShowTitle
                    maxValue = 100
                    // Up and down light sliders show as active only when the main light and their
                    // own light are both on.
                    feedback = "state.light==1 && state.up_light==1"
                    sliderStateKey = "up_light_brightness"
                    activatedColorResource = R.color.marigold
                    valueLabelFormatter = { value: Int -> value.toInt().toString() + "%" }
                }
                controls.add(slider)
            }
            // If down light actions
            if (deviceActions.contains(DeviceActionType.SET_DOWN_LIGHT_BRIGHTNESS)) {
                val chip = RemoteButton.fromActions(
                        DeviceActionType.TURN_DOWN_LIGHT_OFF.value,
                        DeviceActionType.TURN_DOWN_LIGHT_ON.value
                ).apply {
                    iconName = "bottom_light_color"
                }
                // Make low light slider
                val slider = RemoteButtonSlider.fromAction(DeviceActionType.SET_DOWN_LIGHT_BRIGHTNESS.value, chip).apply {
                    title = appContext.getString(R.string.down_light)
                    category = lightSectionName
                    this.shouldShowTitle = shouldShowTitle
                    maxValue = 100
                    feedback = "state.light==1 && state.down_light==1"
                    sliderStateKey = "down_light_brightness"
                    activatedColorResource = R.color.marigold
                    valueLabelFormatter = { value: Int -> value.toInt().toString() + "%" }
                }
                controls.add(slider)
            }
        }
        // If color temp action
        if (deviceActions.contains(DeviceActionType.SET_COLOR_TEMP)) {
            // Make color temp slider
            controls.add(buildColorTemperatureSlider(actorShadow, appContext, shouldShowTitle))
        }
        return controls
    }

    /**
     * With only TOGGLE_LIGHT, one full-width chip is built, preceded by a header only when
     * shouldShowTitle is true. With up/down toggles, a header is always added, and the chips are
     * half width when both exist and full width when only one does. No toggle and no color
     * temperature action gives an empty list.
     */
    private fun buildLightChipButtons(actorShadow: ActorShadow?, deviceActions: List<DeviceActionType>, appContext: Context, shouldShowTitle: Boolean = true): List<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        val hasToggleUpLight = deviceActions.contains(DeviceActionType.TOGGLE_UP_LIGHT)
        val hasToggleDownLight = deviceActions.contains(DeviceActionType.TOGGLE_DOWN_LIGHT)
        val hasToggleLight = deviceActions.contains(DeviceActionType.TOGGLE_LIGHT)
        // If only light actions
        if (!hasToggleUpLight && !hasToggleDownLight && hasToggleLight) {
            val lightSectionName = appContext.getString(R.string.light)
            if (shouldShowTitle) {
                controls.add(RemoteHeader(lightSectionName))
            }
            val chip = RemoteButton.fromActions(
                    DeviceActionType.TURN_LIGHT_OFF.value,
                    DeviceActionType.TURN_LIGHT_ON.value,
                    type = RemoteControlCellType.FULL_CHIP_BUTTON
            ).apply {
                iconName = "light_color"
                name = appContext.getString(R.string.toggle_light)
                category = lightSectionName
                this.shouldShowTitle = shouldShowTitle
                feedback = "state.light==1"
                activatedColorResource = R.color.marigold
            }
            // Make light button
            controls.add(chip)
            // If up or down light actions
        } else if (hasToggleUpLight || hasToggleDownLight) {
            // Two chips share a row as HALF_CHIP_BUTTON. For example, with only TOGGLE_DOWN_LIGHT,
            // a single FULL_CHIP_BUTTON under the singular light title is built.
            val type:RemoteControlCellType = if (hasToggleUpLight && hasToggleDownLight)
                RemoteControlCellType.HALF_CHIP_BUTTON
            else
                RemoteControlCellType.FULL_CHIP_BUTTON
            val lightSectionName = if (hasToggleUpLight && hasToggleDownLight) appContext.getString(R.string.lights) else appContext.getString(R.string.light)
            controls.add(RemoteHeader(lightSectionName))
            if (hasToggleUpLight) {
                val chip = RemoteButton.fromActions(
                        DeviceActionType.TURN_UP_LIGHT_OFF.value,
                        DeviceActionType.TURN_UP_LIGHT_ON.value,
                        type = type
                ).apply {
                    iconName = "top_light_color"
                    name = appContext.getString(R.string.up_light)
                    this.shouldShowTitle = shouldShowTitle
                    category = lightSectionName
                    feedback = "state.light==1 && state.up_light==1"
                    activatedColorResource = R.color.marigold
                }
                // Make top light button
                controls.add(chip)
            }
            // If down light actions
            if (hasToggleDownLight) {
                val chip = RemoteButton.fromActions(
                        DeviceActionType.TURN_DOWN_LIGHT_OFF.value,
                        DeviceActionType.TURN_DOWN_LIGHT_ON.value,
                        type = type
                ).apply {
                    iconName = "bottom_light_color"
                    name = appContext.getString(R.string.down_light)
                    this.shouldShowTitle = shouldShowTitle
                    category = lightSectionName
                    feedback = "state.light==1 && state.down_light==1"
                    activatedColorResource = R.color.marigold
                }
                // Make low light button
                controls.add(chip)
            }
        }
        // If color temp action
        if (deviceActions.contains(DeviceActionType.SET_COLOR_TEMP)) {
            // Make color temp slider
            controls.add(buildColorTemperatureSlider(actorShadow, appContext))
        }
        return controls
    }

    /**
     * The range defaults to 2700–6500 K when properties or a bound are missing. With step 100, the
     * default range has 39 positions, and 3000 is labelled "3000 K".
     */
    private fun buildColorTemperatureSlider(actorShadow: ActorShadow?, appContext: Context, shouldShowTitle: Boolean = true): RemoteControlCell =
            RemoteColorTemperatureSlider.fromAction(DeviceActionType.SET_COLOR_TEMP.value).apply {
                title = appContext.getString(R.string.color_temperature)
                category = appContext.getString(R.string.light)
                this.shouldShowTitle = shouldShowTitle
                minValue = actorShadow?.properties?.minColorTemp ?: 2700
                maxValue = actorShadow?.properties?.maxColorTemp ?: 6500
                sliderStep = 100
                feedback = "1"
                sliderStateKey = "color_temp"
                activatedColorResource =
                        R.color.orange
                valueLabelFormatter = { value: Int -> value.toInt().toString() + " K" }
            }

    /**
     * Active-color resources for the builders below; the builders above name the same R.color
     * values directly.
     */
    private val COLOR_FAN_ACTIVE = R.color.azure
    private val COLOR_HEATER_ACTIVE = R.color.heat_red
    private val COLOR_CCT_ACTIVE = R.color.orange
    private val COLOR_LIGHT_ACTIVE = R.color.marigold

    /**
     * Always returns a slider. Without SET_BRIGHTNESS only the slider is disabled, and the on/off
     * chip stays usable, which is the case in buildLightRemote's final else branch.
     */
    private fun buildLightArcSlider(deviceActions: List<DeviceActionType>, appContext: Context): RemoteControlCell {
        val canSetBrightness = deviceActions.contains(DeviceActionType.SET_BRIGHTNESS)

        val chip = RemoteButton.fromActions(
            DeviceActionType.TURN_LIGHT_OFF.value,
            DeviceActionType.TURN_LIGHT_ON.value).apply {
            iconName = "light_color"
        }
        val slider = RemoteButtonArcSlider.fromAction(DeviceActionType.SET_BRIGHTNESS.value, chip).apply {
            title = appContext.getString(R.string.light)
            category = appContext.getString(R.string.light)
            maxValue = 100
            feedback = "state.light==1"
            sliderStateKey = "brightness"
            activatedColorResource = COLOR_LIGHT_ACTIVE
            valueLabelFormatter = { value: Int -> value.toInt().toString() + "%" }
            sliderEnabled = canSetBrightness
        }
        return slider
    }

    /**
     * The speed slider exists only with SET_SPEED. Its chip sends the general TURN_OFF/TURN_ON
     * actions, and its feedback follows state.power.
     */
    private fun buildFanSpeed(appContext: Context, deviceActions: List<DeviceActionType>, deviceProperties: DeviceProperties?, sectionName: String): List<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        // If set speed action
        if (deviceActions.contains(DeviceActionType.SET_SPEED)) {
            val chip = RemoteButton.fromActions(
                    DeviceActionType.TURN_OFF.value,
                    DeviceActionType.TURN_ON.value
            ).apply {
                iconName = "fan_color"
            }
            // Make speed slider
            val slider = RemoteButtonSlider.fromAction(DeviceActionType.SET_SPEED.value, chip).apply {
                title = appContext.getString(R.string.ceiling_fan)
                var maxSpeed = deviceProperties?.maxSpeed
                // A missing maxSpeed is logged and replaced by 3, so a fan without properties gets
                // a 3-step slider.
                if (deviceProperties == null || maxSpeed == null) {
                    val message = "SBB max_speed is null."
                    val logger: LoggerInterface = BondLogger
                    // apply is inline, so the top frame is buildFanSpeed itself and the reported
                    // line lies inside this method.
                    val element = Throwable().stackTrace[0]
                    logger.reportError(message, LoggerFakeException(message), "${element.fileName}:${element.lineNumber}")
                    maxSpeed = 3
                }
                this.maxValue = maxSpeed
                feedback = "state.power==1"
                category = sectionName
                sliderStateKey = "speed"
                activatedColorResource = COLOR_FAN_ACTIVE
                valueLabelFormatter = { value: Int ->
                    appContext.getString(R.string.speed_value, value.toInt()) }
            }
            controls.add(slider)
        }
        return controls
    }

    /**
     * title becomes the button's name and sectionName its category, so heater and fan timers
     * differ only by those strings. The button is shown as active while state.timer is above 0.
     */
    private fun buildTimerButtons(title: String, deviceActions: List<DeviceActionType>, sectionName: String): List<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        // If set timer action
        if (deviceActions.contains(DeviceActionType.SET_TIMER)) {
            val button = RemoteButton.fromAction(DeviceActionType.SET_TIMER.value).apply {
                this.name = title
                category = sectionName
                // The argument is cleared, so the SET_TIMER button carries no preset value.
                argument = null
                iconName = "timer"
                feedback = "state.timer>0"
            }
            controls.add(button)
        }
        return controls
    }

    /**
     * Gated on BREEZE_ON alone; BREEZE_OFF is used as the chip's off action without being checked.
     */
    private fun buildBreezeButton(appContext: Context, deviceActions: List<DeviceActionType>, fanSectionName: String): MutableList<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        if (deviceActions.contains(DeviceActionType.BREEZE_ON)) {
            controls.add(RemoteButton.fromActions(
                    DeviceActionType.BREEZE_OFF.value,
                    DeviceActionType.BREEZE_ON.value).apply {
                name = appContext.getString(R.string.breeze)
                category = fanSectionName
                iconName = "breeze"
                // The button is active only when the breeze entry is a list whose first element
                // equals the Long 1. An Int 1, a missing key, a non-list value or null properties
                // all give INACTIVE.
                feedbackFunction = {
                        properties:Map<String,Any>? ->
                    if ((properties?.get("breeze") as? ArrayList<*>)?.first() == 1L) {
                        RemoteControlState.ACTIVE
                    } else {
                        RemoteControlState.INACTIVE
                    }
                }
            })
        }
        return controls
    }

    /**
     * Both buttons send SET_DIRECTION and differ only in their argument, 1 or -1. Their feedback
     * expressions test opposite values, so at most one shows as active.
     */
    private fun buildDirectionButtons(appContext: Context, deviceActions: List<DeviceActionType>, fanSectionName: String): MutableList<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        if (deviceActions.contains(DeviceActionType.SET_DIRECTION)) {
            controls.add(RemoteButton.fromAction(DeviceActionType.SET_DIRECTION.value).apply {
                name = appContext.getString(R.string.summer)
                category = fanSectionName
                argument = 1
                iconName = "summer"
                feedback = "state.direction==1"
            })
            controls.add(RemoteButton.fromAction(DeviceActionType.SET_DIRECTION.value).apply {
                name = appContext.getString(R.string.winter)
                category = fanSectionName
                argument = -1
                iconName = "winter"
                feedback = "state.direction==-1"
            })
        }
        return controls
    }

    private fun buildHomeShieldButton(appContext: Context, deviceActions: List<DeviceActionType>, fanSectionName: String): MutableList<RemoteControlCell> {
        val controls = mutableListOf<RemoteControlCell>()
        // Unlike breeze, both the on and off actions are required before the home-shield button is
        // added.
        if (deviceActions.contains(DeviceActionType.HOME_SHIELD_ON) && deviceActions.contains(DeviceActionType.HOME_SHIELD_OFF)) {
            controls.add(RemoteButton.fromActions(
                    DeviceActionType.HOME_SHIELD_OFF.value,
                    DeviceActionType.HOME_SHIELD_ON.value).apply {
                name = appContext.getString(R.string.home_shield)
                category = fanSectionName
                iconName = "home_shield"
                feedback = "state.home_shield==1"
            })
        }
        return controls
    }

    /**
     * Only SET_HSV produces cells: the color picker plus a brightness slider with no chip, title
     * or feedback. Any other action gives an empty list.
     */
    fun buildActionPicker(deviceAction: DeviceActionType, appContext: Context): ArrayList<RemoteControlCell> {
        val controls = arrayListOf<RemoteControlCell>()
        if (deviceAction == DeviceActionType.SET_HSV) {
            controls.add(buildColorPicker(appContext))
            val slider = RemoteButtonSlider.fromAction(DeviceActionType.SET_BRIGHTNESS.value, null).apply {
                maxValue = 100
                sliderStateKey = "brightness"
                activatedColorResource = R.color.marigold
                valueLabelFormatter = { value: Int -> value.toInt().toString() + "%" }
                category = appContext.getString(R.string.light)
            }
            controls.add(slider)
        }
        return controls
    }
}
