/*
 * Pairs a device action type with an optional argument descriptor and a mutable argument that
 * starts as null.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.what

import io.brivenia.bondapp.shared.helpers.ActionArgument
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class KeyLinkAction(
    val action: DeviceActionType,
    val actionArgument: ActionArgument?,
    var argument: Any? = null
)
