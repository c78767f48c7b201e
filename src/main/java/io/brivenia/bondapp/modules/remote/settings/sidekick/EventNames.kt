/*
 * String constants name the analytics events of the sidekick link, override and unlink flows, and
 * each is passed to trackUIEvent as the event name.
 */
package io.brivenia.bondapp.modules.remote.settings.sidekick

internal object EventNames {

    const val LINK_SIDEKICK_TAPPED = "link_sidekick_tapped"
    const val LINK_SIDEKICK_ERROR = "link_sidekick_error"

    const val OVERRIDE_SIDEKICK_YES_TAPPED = "override_sidekick_yes_tapped"
    const val OVERRIDE_SIDEKICK_CANCEL_TAPPED = "override_sidekick_cancel_tapped"

    const val UNLINK_SIDEKICK_YES_TAPPED = "unlink_sidekick_yes_tapped"
    const val UNLINK_SIDEKICK_CANCEL_TAPPED = "unlink_sidekick_cancel_tapped"
}
