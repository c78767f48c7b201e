/*
 * Groups count as enabled on the ALPHA firmware channel or when the stored groups feature is set.
 */
package io.brivenia.bondapp.shared.helpers

import brivenia.io.bondcommons.enums.FirmwareChannel

object GroupsFeatureFlagsHelper {
    val groups: Boolean
        get() {
            return SharedPreferencesHelper.firmwareChannel == FirmwareChannel.ALPHA ||
                    SharedPreferencesHelper.hasBondWithGroupsFeature
        }
}
