/*
 * Turns sidekick key events into display text. toUserFacingString resolves an action name to a
 * prompt through DeviceActionType and ActionsHelper, then places that prompt into a string
 * resource chosen by the event. stringResource gives short labels for three events, and
 * allowedEvents picks which events to offer from the bond type read off the serial.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.helpers.ActionsHelper
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.SidekickKeyEvent

fun SidekickKeyEvent.toUserFacingString(
    context: Context,
    action: String,
    argument: Any? = null,
): String {
    // If fromString or ActionsHelper yields null, the raw action string becomes the prompt, so
    // unrecognised actions still display something.
    val resolvedPrompt =
        DeviceActionType
            .fromString(action)
            ?.let {
                ActionsHelper.getActionWithArgument(
                    context,
                    it,
                    argument,
                )
            } ?: action

    // The when covers all five events with no else branch, so adding an enum value stops this from
    // compiling until it gets a string.
    return when (this) {
        SidekickKeyEvent.TAP ->
            context.getString(
                R.string.sidekick_key_event_tap,
                resolvedPrompt,
            )

        SidekickKeyEvent.DOUBLE_TAP ->
            context.getString(
                R.string.sidekick_key_event_double_tap,
                resolvedPrompt,
            )

        SidekickKeyEvent.HOLD_START ->
            context.getString(
                R.string.sidekick_key_event_hold_start,
                resolvedPrompt,
            )

        SidekickKeyEvent.HOLD ->
            context.getString(
                R.string.sidekick_key_event_hold,
                resolvedPrompt,
            )

        SidekickKeyEvent.HOLD_END ->
            context.getString(
                R.string.sidekick_key_event_hold_end,
                resolvedPrompt,
            )
    }
}

/**
 * HOLD, HOLD_END and any other event map to null, so callers must cope with a missing label.
 */
val SidekickKeyEvent.stringResource: Int?
    get() =
        when (this) {
            SidekickKeyEvent.TAP -> R.string.tap
            SidekickKeyEvent.DOUBLE_TAP -> R.string.double_tap
            SidekickKeyEvent.HOLD_START -> R.string.long_press
            else -> null
        }

/**
 * The bond type comes from the serial, so the same id always yields the same list.
 */
fun SidekickKeyEvent.Companion.allowedEvents(bondID: String): List<SidekickKeyEvent> {
    val bondType = BondType.fromSerial(bondID)

    return if (bondType == BondType.LUTRON_PICO) {
        // Only allow tap for Lutron Pico
        listOf(SidekickKeyEvent.TAP)
    } else {
        // These are exactly the three events that have a non-null stringResource.
        listOf(SidekickKeyEvent.TAP, SidekickKeyEvent.DOUBLE_TAP, SidekickKeyEvent.HOLD_START)
    }
}
