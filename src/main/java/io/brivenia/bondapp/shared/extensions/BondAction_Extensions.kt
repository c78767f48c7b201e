/*
 * Turns a tap on a BondAction into either an immediate callback or a dialog that first collects
 * the action's argument. handleActionClick logs the tap and chooses one dialog for each
 * ActionArgument variant. Each dialog builds its options and preselects one from the current
 * argument. When the user confirms, it writes the chosen value into the action's mutable argument,
 * logs it, and then invokes the callback with that same action, so callers only get the updated
 * action after confirmation. getActionString produces display text for the action together with
 * its argument.
 */
package io.brivenia.bondapp.shared.extensions

import android.app.Activity
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.helpers.ActionArgument
import io.brivenia.bondapp.shared.helpers.ActionsHelper
import io.brivenia.bondapp.shared.pokos.BondAction
import io.brivenia.bondapp.shared.pokos.HSV
import brivenia.io.bondcommons.extensions.getAsInt

/**
 * The when expression covers every ActionArgument variant. With no argument type, the action is
 * passed on at once and its argument stays unchanged.
 */
fun BondAction.handleActionClick(activity: Activity, callback: (BondAction) -> Unit) {
    AnalyticsHelper.logActionTapped(action.value)
    when (val actionArgument = actionArgument) {
        // if no actionArguments, use the defaults
        null -> callback(this@handleActionClick)
        // this is a discrete set of numbers (may have a prefix and/or unit)
        is ActionArgument.Default -> showDefaultArgumentsDialog(activity, actionArgument, callback)
        // it's a list of directions (e.g. forward or reverse)
        is ActionArgument.Direction -> showDirectionArgumentsDialog(activity, actionArgument, callback)
        // it's a color setting
        is ActionArgument.Color -> showColorPickerDialog(activity, callback)
        // show the timer picker
        is ActionArgument.Time -> showTimerDialog(activity, callback)
    }
}

/**
 * Kotlin's step throws IllegalArgumentException unless argumentType.step is positive, so a zero or
 * negative step fails before any dialog is shown.
 */
fun BondAction.showDefaultArgumentsDialog(activity: Activity, argumentType: ActionArgument.Default, callback: (BondAction) -> Unit) {
    // get a list of numbers ["min" ... "max"] by "step"
    val listOfNumbers = (argumentType.min..argumentType.max step argumentType.step).toList()
    // if there's an argument, select that one by default, otherwise select the first option
    val defaultSelectionIndex = listOfNumbers.indexOfOrZero(argument?.getAsInt())
    // Labels wrap each number in the prefix and unit. For example, min 0, max 100, step 25 and
    // unit "%" give 0% to 100% for the values [0, 25, 50, 75, 100], and a current argument of 50
    // preselects index 2.
    MaterialAlertDialogBuilder(activity, R.style.CustomDialogTheme)
            .setTitle(ActionsHelper.getDefaultArgumentsDialogTitle(activity, this.action))
            .numberPicker(
                    inflater = activity.layoutInflater,
                    values = listOfNumbers.map { "${argumentType.prefix.orEmpty()}$it${argumentType.unit.orEmpty()}" }.toTypedArray(),
                    selectedIndex = defaultSelectionIndex
            ) { selectedIndex ->
                argument = listOfNumbers[selectedIndex]
                // The argument is assigned before logging and the callback, so both see the chosen
                // number. The callback receives this same instance.
                AnalyticsHelper.logActionArgumentSelected(action.value, argument)
                callback(this)
            }.show()
}

/**
 * The stored argument is matched against the forward and reverse values, never against their
 * labels.
 */
fun BondAction.showDirectionArgumentsDialog(activity: Activity, argumentType: ActionArgument.Direction, callback: (BondAction) -> Unit) {
    // create a list of (value, description)
    val listOfNumbers = listOf(Pair(argumentType.forward, R.string.forward), Pair(argumentType.reverse, R.string.reverse))

    // the default selection (the argument of the "Direction" type)
    val defaultSelectionIndex = listOfNumbers.map { it.first }.indexOfOrZero(argument)

    MaterialAlertDialogBuilder(activity, R.style.CustomDialogTheme)
            .setTitle(this.action.friendlyActionName(activity))
            .numberPicker(
                    inflater = activity.layoutInflater,
                    values = listOfNumbers.map { activity.getString(it.second) }.toTypedArray(),
                    selectedIndex = defaultSelectionIndex
            ) { selectedIndex ->
                argument = listOfNumbers[selectedIndex].first
                AnalyticsHelper.logActionArgumentSelected(action.value, argument)
                callback(this)
            }.show()
}

fun BondAction.showTimerDialog(activity: Activity, callback: (BondAction) -> Unit) {
    AnalyticsHelper.logTimerDialogOpen()
    MaterialAlertDialogBuilder(activity, R.style.CustomDialogTheme)
            .setTitle(R.string.timer)
            .timerPicker(activity.layoutInflater, activity.getString(R.string.timer_picker_description), 1, 0) { hours, minutes ->
                // the argument is the total time in seconds
                argument = hours * 3600 + minutes * 60
                AnalyticsHelper.logActionArgumentSelected(action.value, argument)
                callback(this)
            }.show()
}

fun BondAction.showColorPickerDialog(activity: Activity, callback: (BondAction) -> Unit) {
    // The current argument is turned into an HSV to preselect a color. The picked HSV object
    // itself becomes the argument, so the argument's type depends on which dialog set it. The
    // width adjustment is applied to the dialog that show returns.
    MaterialAlertDialogBuilder(activity, R.style.CustomDialogTheme)
            .setTitle(activity.getString(R.string.set_color))
            .colorPickerDialog(activity.layoutInflater, HSV.fromArgument(this.argument)) { hsv ->
                argument = hsv
                AnalyticsHelper.logActionArgumentSelected(action.value, argument)
                callback(this)
            }.show()
            .applyColorPickerWidth()
}

/**
 * Prefers argument-aware text from ActionsHelper. If that returns null, it falls back to the
 * action's friendly name with no argument.
 */
fun BondAction.getActionString(context: Context): CharSequence = ActionsHelper.getActionWithArgument(context, action, argument) ?: action.friendlyActionName(context)
