/*
 * Collects the sidekick analytics event names as constants, one for each tap event and a
 * success/failed pair for each outcome event. The object is private, so it can be seen only inside
 * this file.
 */
package io.brivenia.bondapp.modules.bridge.settings.sidekick

private object EventNames {
    const val LINK_BOND_SIDEKICK_ERROR = "link_sidekick_error"
    const val LINK_BOND_SIDEKICK_TAPPED = "link_sidekick_tapped"
    const val UNLINK_BOND_SIDEKICK_YES_TAPPED = "unlink_sidekick_yes_tapped"
    const val UNLINK_BOND_SIDEKICK_CANCEL_TAPPED = "unlink_sidekick_cancel_tapped"
    const val SET_BOND_SIDEKICK_INFO_SUCCESSFUL = "set_bond_sidekick_info_successful"
    const val SET_BOND_SIDEKICK_INFO_FAILED = "set_bond_sidekick_info_failed"
    const val RENAME_SIDEKICK_SUCCESSFUL = "rename_sidekick_successful"
    const val RENAME_SIDEKICK_FAILED = "rename_sidekick_failed"
    const val CHANGE_SIDEKICK_LOCATION_SUCCESSFUL = "change_sidekick_location_successful"
    const val CHANGE_SIDEKICK_LOCATION_FAILED = "change_sidekick_location_failed"
}
