/*
 * Records sidekick-screen analytics by adding extension functions to AnalyticsHelper, each of
 * which sends one named event with an optional parameter map. Event names and shared parameter
 * keys come from two private constant objects, so code outside this file reaches them only through
 * these functions. All functions send through trackUIEvent except logChangeSidekickShadowName,
 * which uses trackEvent. Each call builds a new map with hashMapOf, and a value can be null where
 * its argument or a nested property is nullable. No state is kept between calls, so they can be
 * made in any order.
 */
package io.brivenia.bondapp.modules.sidekick

import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.pokos.ChannelTechnology
import io.brivenia.bondcommons.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.enums.SidekickType

/**
 * These strings are the exact event names sent through the helper. Changing a string changes what
 * gets recorded, while renaming a constant affects only this file because the object is private.
 */
private object EventNames {
    const val LINK_SIDEKICK_CHANNEL_TAPPED = "link_sidekick_channel_tapped"
    const val SIDEKICK_USER_MANUAL_TAPPED = "sidekick_user_manual_tapped"
    const val SIDEKICK_SWITCH_MODE_TAPPED = "sidekick_switch_mode_tapped"
    const val SIDEKICK_ID_COPY_TAPPED = "sidekick_id_copy_tapped"
    const val SELECT_ALL_OR_NONE_TO_LINK = "select_all_or_none_to_link"
    const val SELECT_DEVICE_TO_LINK_TO_CHANNEL = "select_device_to_link_to_channel"
    const val SELECT_GROUP_TO_LINK_TO_CHANNEL = "select_group_to_link_to_channel"
    const val UNLINK_CHANNEL_TAPPED = "unlink_channel_tapped"
    const val UNLINK_CHANNEL_YES_TAPPED = "unlink_channel_yes_tapped"
    const val UNLINK_CHANNEL_CANCEL_TAPPED = "unlink_channel_cancel_tapped"
    const val LINK_SIDEKICK_KEY_TAPPED = "link_sidekick_key_tapped"
    const val SELECT_DEVICE_TO_LINK_TO_KEY = "select_device_to_link_to_key"
    const val SELECT_GROUP_TO_LINK_TO_KEY = "select_group_to_link_to_key"
    const val UNLINK_KEY_TAPPED = "unlink_key_tapped"
    const val UNLINK_KEY_YES_TAPPED = "unlink_key_yes_tapped"
    const val UNLINK_KEY_CANCEL_TAPPED = "unlink_key_cancel_tapped"
    const val REMOVE_SIDEKICK_TAPPED = "remove_sidekick_tapped"
    const val REMOVE_SIDEKICK_CONFIRMED = "remove_sidekick_confirmed"
    const val REMOVE_SIDEKICK_CANCELLED = "remove_sidekick_cancelled"
    const val CHANGE_SIDEKICK_SHADOW_NAME_SUCCESSFUL =
        "change_sidekick_shadow_name_successful"
    const val CHANGE_SIDEKICK_SHADOW_NAME_FAILED =
        "change_sidekick_shadow_name_failed"
    const val CHANNEL_DETAILS_TAPPED = "channel_details_tapped"
    const val CHANNEL_TECHNOLOGY_TAPPED = "channel_technology_tapped"
    const val CHANGE_CHANNEL_VISIBILITY_TAPPED = "change_channel_visibility_tapped"
    const val CHANGE_CHANNEL_VISIBILITY_SUCCESSFUL = "change_channel_visibility_successful"
    const val CHANGE_CHANNEL_VISIBILITY_FAILED = "change_channel_visibility_failed"
    const val APPLY_TO_ALL_CHANNELS_FOR_MATE = "apply_to_all_channels_for_mate"
}

/**
 * Holds only the keys shared by several events. Other keys such as "sidekick_id", "sidekick_type",
 * "transmitter_id" and "new_value" are written as literals in the functions, so a key rename has
 * to be made in every place that uses it.
 */
private object EventParameters {
    const val CHANNEL = "channel"
    const val IS_SELECTED = "is_selected"
    const val IS_SELECT_ALL = "is_select_all"
    const val KEY = "key"
}

/**
 * sidekickID is nullable here, so the map can hold a null value under "sidekick_id". The channel
 * number goes under the shared "channel" key.
 */
fun AnalyticsHelper.logLinkSidekickChannelTapped(sidekickID: String?, channel: Int) {
    trackUIEvent(
        eventName = EventNames.LINK_SIDEKICK_CHANNEL_TAPPED,
        parameters = hashMapOf(
            "sidekick_id" to sidekickID,
            EventParameters.CHANNEL to channel
        )
    )
}

/**
 * A single event covers both select-all and select-none, and the is_select_all flag tells them
 * apart.
 */
fun AnalyticsHelper.logSelectAllOrNoneToLink(isSelectAll: Boolean) {
    trackUIEvent(
        eventName = EventNames.SELECT_ALL_OR_NONE_TO_LINK,
        parameters = hashMapOf(
            EventParameters.IS_SELECT_ALL to isSelectAll
        )
    )
}

/**
 * Logged for both selecting and deselecting a device, with the new state in is_selected.
 */
fun AnalyticsHelper.logDeviceToLinkSelected(isSelected: Boolean) {
    trackUIEvent(
        eventName = EventNames.SELECT_DEVICE_TO_LINK_TO_CHANNEL,
        parameters = hashMapOf(
            EventParameters.IS_SELECTED to isSelected
        )
    )
}

/**
 * Same shape as the device event, differing only in the event name.
 */
fun AnalyticsHelper.logGroupToLinkSelected(isSelected: Boolean) {
    trackUIEvent(
        eventName = EventNames.SELECT_GROUP_TO_LINK_TO_CHANNEL,
        parameters = hashMapOf(
            EventParameters.IS_SELECTED to isSelected
        )
    )
}

/**
 * Sends the unlink_channel_tapped event. Unlike the link event, sidekickID is non-null here.
 */
fun AnalyticsHelper.logShowUnlinkChannelConfirmation(sidekickID: String, channel: Int) {
    trackUIEvent(
        eventName = EventNames.UNLINK_CHANNEL_TAPPED,
        parameters = hashMapOf(
            "sidekick_id" to sidekickID,
            EventParameters.CHANNEL to channel
        )
    )
}

/**
 * Carries the same parameters as the tap event, so a tap and its confirmation can be matched by
 * sidekick_id and channel.
 */
fun AnalyticsHelper.logUnlinkChannelConfirmedTapped(sidekickID: String, channel: Int) {
    trackUIEvent(
        eventName = EventNames.UNLINK_CHANNEL_YES_TAPPED,
        parameters = hashMapOf(
            "sidekick_id" to sidekickID,
            EventParameters.CHANNEL to channel
        )
    )
}

/**
 * Sends no parameters, so a cancel cannot be tied to a sidekick or a channel.
 */
fun AnalyticsHelper.logUnlinkChannelCancelTapped() {
    trackUIEvent(
        eventName = EventNames.UNLINK_CHANNEL_CANCEL_TAPPED
    )
}

/**
 * The Int argument is named channel but is stored under the "key" parameter. For example, channel
 * 3 sends {"sidekick_id": id, "key": 3}.
 */
fun AnalyticsHelper.logLinkSidekickKeyTapped(sidekickID: String?, channel: Int) {
    trackUIEvent(
        eventName = EventNames.LINK_SIDEKICK_KEY_TAPPED,
        parameters = hashMapOf(
            "sidekick_id" to sidekickID,
            EventParameters.KEY to channel
        )
    )
}

fun AnalyticsHelper.logDeviceToLinkKeySelected(isSelected: Boolean) {
    trackUIEvent(
        eventName = EventNames.SELECT_DEVICE_TO_LINK_TO_KEY,
        parameters = hashMapOf(
            EventParameters.IS_SELECTED to isSelected
        )
    )
}

fun AnalyticsHelper.logGroupToLinkKeySelected(isSelected: Boolean) {
    trackUIEvent(
        eventName = EventNames.SELECT_GROUP_TO_LINK_TO_KEY,
        parameters = hashMapOf(
            EventParameters.IS_SELECTED to isSelected
        )
    )
}

/**
 * Uses the "key" parameter for the channel argument, matching logLinkSidekickKeyTapped.
 */
fun AnalyticsHelper.logShowUnlinkKeyConfirmation(sidekickID: String, channel: Int) {
    trackUIEvent(
        eventName = EventNames.UNLINK_KEY_TAPPED,
        parameters = hashMapOf(
            "sidekick_id" to sidekickID,
            EventParameters.KEY to channel
        )
    )
}

/**
 * Sends the same parameters as the key-unlink tap event, under the yes event name.
 */
fun AnalyticsHelper.logUnlinkKeyConfirmedTapped(sidekickID: String, channel: Int) {
    trackUIEvent(
        eventName = EventNames.UNLINK_KEY_YES_TAPPED,
        parameters = hashMapOf(
            "sidekick_id" to sidekickID,
            EventParameters.KEY to channel
        )
    )
}

fun AnalyticsHelper.logUnlinkKeyCancelTapped() {
    trackUIEvent(
        eventName = EventNames.UNLINK_KEY_CANCEL_TAPPED
    )
}

fun AnalyticsHelper.logSidekickIDCopyTapped() {
    trackUIEvent(eventName = EventNames.SIDEKICK_ID_COPY_TAPPED)
}

fun AnalyticsHelper.logSidekickUserManualTapped() {
    trackUIEvent(eventName = EventNames.SIDEKICK_USER_MANUAL_TAPPED)
}

fun AnalyticsHelper.logSidekickSwitchModeTapped() {
    trackUIEvent(eventName = EventNames.SIDEKICK_SWITCH_MODE_TAPPED)
}

/**
 * Sends sidekickType.value, not the enum constant's name.
 */
fun AnalyticsHelper.logRemoveSidekickTapped(sidekickType: SidekickType) {
    trackUIEvent(
        eventName = EventNames.REMOVE_SIDEKICK_TAPPED,
        parameters = hashMapOf(
            "sidekick_type" to sidekickType.value
        )
    )
}

fun AnalyticsHelper.logRemoveSidekickConfirmed(sidekickType: SidekickType) {
    trackUIEvent(
        eventName = EventNames.REMOVE_SIDEKICK_CONFIRMED,
        parameters = hashMapOf(
            "sidekick_type" to sidekickType.value
        )
    )
}

fun AnalyticsHelper.logRemoveSidekickCancelled(sidekickType: SidekickType) {
    trackUIEvent(
        eventName = EventNames.REMOVE_SIDEKICK_CANCELLED,
        parameters = hashMapOf(
            "sidekick_type" to sidekickType.value
        )
    )
}

/**
 * Only the event name depends on successful, and the three parameters are the same either way. The
 * whole bondIDs list is passed as a single parameter value. This is the only function here that
 * calls trackEvent instead of trackUIEvent.
 */
fun AnalyticsHelper.logChangeSidekickShadowName(
    successful: Boolean,
    bondIDs: List<String>,
    sidekickID: String,
    name: String,
) {
    // Because this is a Boolean when with else, false maps to the failed event name.
    val eventName = when (successful) {
        true -> EventNames.CHANGE_SIDEKICK_SHADOW_NAME_SUCCESSFUL
        else -> EventNames.CHANGE_SIDEKICK_SHADOW_NAME_FAILED
    }
    trackEvent(
        eventName = eventName,
        parameters = hashMapOf(
            "bond_ids" to bondIDs,
            "sidekick_id" to sidekickID,
            "name" to name
        )
    )
}

/**
 * Here the "channel" parameter holds channelName rather than a channel number. technology can be
 * null, and the safe call then puts null under "transmitter_id".
 */
fun AnalyticsHelper.logChannelTechnologyTapped(channelTechnology: ChannelTechnology) {
    val technology = channelTechnology.technology

    trackUIEvent(
        eventName = EventNames.CHANNEL_TECHNOLOGY_TAPPED,
        parameters = hashMapOf(
            EventParameters.CHANNEL to channelTechnology.channelName,
            "transmitter_id" to technology?.trasmitterId,
        )
    )
}

/**
 * new_value is the requested visibility state. Unlike logChannelVisibility, this event carries no
 * sidekick_id.
 */
fun AnalyticsHelper.logChangeChannelVisibilityTapped(isEnabled: Boolean, channelID: Int) {
    trackUIEvent(
        eventName = EventNames.CHANGE_CHANNEL_VISIBILITY_TAPPED,
        parameters = hashMapOf(
            EventParameters.CHANNEL to channelID,
            "new_value" to isEnabled
        )
    )
}

fun AnalyticsHelper.logChannelVisibility(
    successful: Boolean,
    sidekickID: String,
    channelID: Int,
    isEnabled: Boolean
) {
    // The outcome is chosen from successful alone. For example, successful=false with
    // isEnabled=true sends change_channel_visibility_failed with new_value true.
    val eventName = when (successful) {
        true -> EventNames.CHANGE_CHANNEL_VISIBILITY_SUCCESSFUL
        else -> EventNames.CHANGE_CHANNEL_VISIBILITY_FAILED
    }

    trackUIEvent(
        eventName = eventName,
        parameters = hashMapOf(
            "sidekick_id" to sidekickID,
            EventParameters.CHANNEL to channelID,
            "new_value" to isEnabled
        )
    )
}

/**
 * The transmitter's name is sent under "description", and its trasmitterId under "transmitter_id",
 * the same key that logChannelTechnologyTapped uses.
 */
fun AnalyticsHelper.logApplyTechToAllTapped(technology: SupportedDeviceTransmitter){
    trackUIEvent(
        eventName = EventNames.APPLY_TO_ALL_CHANNELS_FOR_MATE,
        parameters = hashMapOf(
            "description" to technology.name,
            "transmitter_id" to technology.trasmitterId,
        )
    )
}

/**
 * Takes no arguments and sends no parameters.
 */
fun AnalyticsHelper.logChannelDetailsTapped() {
    trackUIEvent(eventName = EventNames.CHANNEL_DETAILS_TAPPED)
}
