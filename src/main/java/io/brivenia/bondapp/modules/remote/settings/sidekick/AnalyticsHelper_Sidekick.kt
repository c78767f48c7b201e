/*
 * Extension functions on AnalyticsHelper record taps and errors in the sidekick link, override and
 * unlink flows. Each passes a name from EventNames to trackUIEvent. Error and confirm events also
 * attach a one-entry parameter map: the error type's enum name under "error", or the remote
 * address under "remote_address".
 */
package io.brivenia.bondapp.modules.remote.settings.sidekick

import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper

internal fun AnalyticsHelper.logLinkSidekickTapped() {
    trackUIEvent(EventNames.LINK_SIDEKICK_TAPPED)
}

internal fun AnalyticsHelper.logLinkSidekickError(errorType: SetupErrorType) {
    HashMap<String, Any?>()
        .apply { this.put("error", errorType.name) }
        .let { params -> trackUIEvent(EventNames.LINK_SIDEKICK_ERROR, params) }
}

internal fun AnalyticsHelper.logOverrideSidekickYesTapped(address: String) {
    HashMap<String, Any?>()
        .apply { this.put("remote_address", address) }
        .let { params -> trackUIEvent(EventNames.OVERRIDE_SIDEKICK_YES_TAPPED, params) }
}

internal fun AnalyticsHelper.logOverrideSidekickCancelTapped() {
    trackUIEvent(EventNames.OVERRIDE_SIDEKICK_CANCEL_TAPPED)
}

/**
 * Records the unlink confirmation under UNLINK_SIDEKICK_YES_TAPPED, with the address as its only
 * parameter.
 */
internal fun AnalyticsHelper.logUnlinkSidekickTapped(address: String) {
    HashMap<String, Any?>()
        .apply { this.put("remote_address", address) }
        .let { params -> trackUIEvent(EventNames.UNLINK_SIDEKICK_YES_TAPPED, params) }
}

internal fun AnalyticsHelper.logUnlinkSidekickCancelTapped() {
    trackUIEvent(EventNames.UNLINK_SIDEKICK_CANCEL_TAPPED)
}
