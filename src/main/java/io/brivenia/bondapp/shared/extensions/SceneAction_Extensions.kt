/*
 * Builds the display text for a scene action from its action name and argument.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.shared.helpers.ActionsHelper
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import brivenia.io.bondcommons.dataclasses.SceneAction

fun SceneAction.getActionString(context: Context): CharSequence {
    // The raw action string is returned when the name is not a known DeviceActionType or when
    // ActionsHelper gives no text for it.
    DeviceActionType.fromString(action)?.let {
        ActionsHelper.getActionWithArgument(context, it, this.argument)?.let {
            return it
        }
    }

    return action
}
