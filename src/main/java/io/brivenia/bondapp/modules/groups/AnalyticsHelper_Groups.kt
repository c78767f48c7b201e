/*
 * Extension functions on AnalyticsHelper that turn group screen interactions and group operation
 * outcomes into named analytics events. Each function builds a fresh HashMap of string keys to
 * nullable values, usually holding the group ID under a shared key, and hands the event name and
 * map to the helper. Taps and selections go to trackUIEvent, while results such as created,
 * renamed, devices edited and deleted go to trackEvent. Event names and three shared parameter
 * keys live in file-private objects, so only these functions can use them; other keys are written
 * inline as literals.
 */
package io.brivenia.bondapp.modules.groups

import com.google.gson.JsonElement
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import brivenia.io.bondcommons.enums.DeviceType

////Groups

fun AnalyticsHelper.logCreateGroupTapped() {
    // Sent with an empty map rather than through the no-argument trackUIEvent that the cancel and
    // learn-more events use.
    val params = HashMap<String, Any?>()
    trackUIEvent(EventNames.CREATE_GROUP_TAPPED , params)
}

fun AnalyticsHelper.logGroupOverflowMenuTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.GROUP_OVERFLOW_MENU_TAPPED , params)
}

fun AnalyticsHelper.logDeleteGroupTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.DELETE_GROUP_TAPPED , params)
}

fun AnalyticsHelper.logDeleteGroupConfirmedTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.DELETE_GROUP_CONFIRMED_TAPPED , params)
}

fun AnalyticsHelper.logCancelDeleteGroupTapped() {
    trackUIEvent(EventNames.CANCEL_DELETE_GROUP_TAPPED)
}

fun AnalyticsHelper.logExitGroupCreationConfirmedTapped(groupID: String, confirm: Boolean) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    // The flag becomes a string rather than a boolean: confirm=false records confirm=no.
    params["confirm"] = if (confirm) "yes" else "no"
    trackUIEvent(EventNames.EXIT_GROUP_CREATION_TAPPED , params)
}

fun AnalyticsHelper.logDeleteGroup(groupID: String, successful: Boolean) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    // The outcome picks the event name instead of adding a parameter: successful=false sends
    // delete_group_failed with only the group ID.
    trackEvent(if(successful) EventNames.DELETE_GROUP_SUCCESSFUL else EventNames.DELETE_GROUP_FAILED , params)
}

fun AnalyticsHelper.logRenameGroupTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.RENAME_GROUP_TAPPED , params)
}

fun AnalyticsHelper.logGroupSkedsTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.GROUP_SKEDS_TAPPED , params)
}

fun AnalyticsHelper.logGroupDevicesTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.GROUP_DEVICES_TAPPED , params)
}

fun AnalyticsHelper.logEditGroupDevicesTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.EDIT_GROUP_DEVICES_TAPPED , params)
}

fun AnalyticsHelper.logGroupTapped(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.GROUP_TAPPED , params)
}

fun AnalyticsHelper.logGroupActionTapped(action: String, argument: Any, groupID: String) {
    val params = HashMap<String, Any?>()
    params["action"] = action
    // A JsonElement is unwrapped with Gson's asString, so a JSON string primitive is logged
    // without quotes and a number primitive 3 becomes "3"; Gson throws for a JSON object, so
    // callers must pass primitives here. Any other type uses toString, for example the Int 50
    // becomes "50".
    params["argument"] = if (argument is JsonElement) argument.asString else argument.toString()
    params[EventParams.GROUP_ID] = groupID
    trackUIEvent(EventNames.GROUP_ACTION_TAPPED , params)
}

fun AnalyticsHelper.logGroupRenamed(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackEvent(EventNames.GROUP_RENAMED , params)
}

fun AnalyticsHelper.logGroupRenameError(error: String, groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    // error_description is an inline literal key, repeated in all three error events, not taken
    // from EventParams.
    params["error_description"] = error
    trackEvent(EventNames.GROUP_RENAME_ERROR , params)
}

fun AnalyticsHelper.logRemoveGroupDeviceTapped(groupID: String, deviceID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    // Carries device_id as well as group_id; the confirmation event below sends the same pair.
    params[EventParams.DEVICE_ID] = deviceID
    trackUIEvent(EventNames.REMOVE_GROUP_DEVICE_TAPPED , params)
}

fun AnalyticsHelper.logRemoveGroupDeviceConfirmationTapped(groupID: String, deviceID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    params[EventParams.DEVICE_ID] = deviceID
    trackUIEvent(EventNames.REMOVE_GROUP_DEVICE_CONFIRMATION_TAPPED , params)
}

fun AnalyticsHelper.logGroupDevicesEdited(groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    trackEvent(EventNames.GROUP_DEVICES_EDITED , params)
}

fun AnalyticsHelper.logGroupDevicesEditError(error: String, groupID: String) {
    val params = HashMap<String, Any?>()
    params[EventParams.GROUP_ID] = groupID
    params["error_description"] = error
    trackEvent(EventNames.GROUP_DEVICES_EDIT_ERROR , params)
}

fun AnalyticsHelper.logGroupCreated(groupID: String?) {
    val params = HashMap<String, Any?>()
    // A null groupID is still put under group_id with a null value, since the map allows nullable
    // values.
    params[EventParams.GROUP_ID] = groupID
    trackEvent(EventNames.GROUP_CREATED , params)
}

fun AnalyticsHelper.logGroupCreateError(error: String) {
    val params = HashMap<String, Any?>()
    params["error_description"] = error
    trackEvent(EventNames.GROUP_CREATE_ERROR , params)
}

fun AnalyticsHelper.logGroupTypeSelected(type: DeviceType) {
    val params = HashMap<String, Any?>()
    // Logs the type's value property under group_type, not the enum constant itself.
    params[EventParams.GROUP_TYPE] = type.value
    trackUIEvent(EventNames.GROUP_TYPE_SELECTED , params)
}

fun AnalyticsHelper.logGroupBondSelected(bondID: String) {
    val params = HashMap<String, Any?>()
    // bond_id is a literal key, not one of the EventParams constants.
    params["bond_id"] = bondID
    trackUIEvent(EventNames.GROUP_BOND_SELECTED , params)
}

fun AnalyticsHelper.logGroupsLearnMoreTapped() {
    trackUIEvent(EventNames.GROUPS_LEARN_MORE_TAPPED)
}

/**
 * Event name strings sent to the helper; the Kotlin constant names and the string values are
 * separate, so renaming a constant does not change what is reported, but editing a string does.
 */
private object EventNames {
    const val CREATE_GROUP_TAPPED = "create_group_tapped"
    const val GROUPS_LEARN_MORE_TAPPED = "groups_learn_more_tapped"
    const val GROUP_BOND_SELECTED = "group_bond_selected"
    const val GROUP_TYPE_SELECTED = "group_type_selected"
    const val GROUP_CREATE_ERROR = "group_create_error"
    const val GROUP_CREATED = "group_created"
    const val GROUP_DEVICES_EDIT_ERROR = "group_devices_edit_error"
    const val GROUP_DEVICES_EDITED = "group_devices_edited"
    const val REMOVE_GROUP_DEVICE_CONFIRMATION_TAPPED = "remove_group_device_confirmation_tapped"
    const val REMOVE_GROUP_DEVICE_TAPPED = "remove_group_device_tapped"
    const val GROUP_RENAME_ERROR = "group_rename_error"
    const val GROUP_RENAMED = "group_renamed"
    const val GROUP_ACTION_TAPPED = "group_action_tapped"
    const val GROUP_TAPPED = "group_tapped"
    const val EDIT_GROUP_DEVICES_TAPPED = "edit_group_devices_tapped"
    const val GROUP_DEVICES_TAPPED = "group_devices_tapped"
    const val GROUP_SKEDS_TAPPED = "group_skeds_tapped"
    const val RENAME_GROUP_TAPPED = "rename_group_tapped"
    const val DELETE_GROUP_FAILED = "delete_group_failed"
    const val DELETE_GROUP_SUCCESSFUL = "delete_group_successful"
    const val EXIT_GROUP_CREATION_TAPPED = "exit_group_creation_tapped"
    const val CANCEL_DELETE_GROUP_TAPPED = "delete_group_tapped"
    const val DELETE_GROUP_CONFIRMED_TAPPED = "delete_group_confirmed_tapped"
    const val DELETE_GROUP_TAPPED = "delete_group_tapped"
    const val GROUP_OVERFLOW_MENU_TAPPED = "group_overflow_menu_tapped"
}

/**
 * Keys used through constants; the action, argument, confirm, error_description and bond_id keys
 * are written as literals instead, so a change to one of those must be made at each use.
 */
private object EventParams {
    const val GROUP_TYPE = "group_type"
    const val DEVICE_ID = "device_id"
    const val GROUP_ID = "group_id"
}
