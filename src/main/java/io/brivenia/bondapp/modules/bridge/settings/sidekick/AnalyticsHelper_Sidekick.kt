/*
 * Extension functions on AnalyticsHelper report sidekick linking, unlinking, info, rename and
 * location events. Tap and cancel events go through trackUIEvent, while the outcome events go
 * through trackEvent with a parameter map. In each outcome function the successful flag picks
 * either the "_successful" or the "_failed" event name. The event names are written as literals
 * here and match the constants in EventNames.
 */
package io.brivenia.bondapp.modules.bridge.settings.sidekick

import io.brivenia.bondapp.shared.analytics.AnalyticsHelper

internal fun AnalyticsHelper.logLinkBondSidekickTapped() {
    trackUIEvent("link_sidekick_tapped")
}

fun AnalyticsHelper.logLinkBondSidekickError() {
    trackUIEvent("link_sidekick_error")
}

/**
 * The address is sent under the "remote_address" key, and only with the confirming tap, not with
 * the cancel event.
 */
internal fun AnalyticsHelper.logUnlinkBondSidekickTapped(address: String) {
    val generalParameters = hashMapOf<String, Any?>(
            "remote_address" to address
    )
    trackUIEvent("unlink_sidekick_yes_tapped", generalParameters)
}

fun AnalyticsHelper.logUnlinkBondSidekickCancelTapped() {
    trackUIEvent("unlink_sidekick_cancel_tapped")
}

internal fun AnalyticsHelper.logSetBondSidekickInfo(successful: Boolean, bondID: String,
                                                    sidekickID: String, name: String, location: String,) {
    // The map is typed Any? so it can hold values of mixed types.
    val generalParameters = hashMapOf<String, Any?>(
        "bond_id" to bondID,
        "sidekick_id" to sidekickID,
        "name" to name,
        "location" to location,
    )
    // For example, successful = false with bondID "b1" sends "set_bond_sidekick_info_failed" with
    // bond_id "b1" and the other three fields.
    val eventName = if (successful) {
        "set_bond_sidekick_info_successful"
    } else {
        "set_bond_sidekick_info_failed"
    }
    trackEvent(eventName, generalParameters)
}

internal fun AnalyticsHelper.logRenameSidekick(successful: Boolean, bondIDs: List<String>,
                                               sidekickID: String, name: String) {
    // The whole bondIDs list goes in as one parameter value under "bond_ids", not as one entry per
    // bond.
    val generalParameters = hashMapOf<String, Any?>(
        "bond_ids" to bondIDs,
        "sidekick_id" to sidekickID,
        "name" to name
    )
    val eventName = if (successful) {
        "rename_sidekick_successful"
    } else {
        "rename_sidekick_failed"
    }
    trackEvent(eventName, generalParameters)
}

/**
 * This follows the same pattern as logRenameSidekick, with location in place of name.
 */
internal fun AnalyticsHelper.logChangeSidekickLocation(successful: Boolean, bondIDs: List<String>,
                                                       sidekickID: String, location: String) {
    val generalParameters = hashMapOf<String, Any?>(
        "bond_ids" to bondIDs,
        "sidekick_id" to sidekickID,
        "location" to location
    )
    val eventName = if (successful) {
        "change_sidekick_location_successful"
    } else {
        "change_sidekick_location_failed"
    }
    trackEvent(eventName, generalParameters)
}
