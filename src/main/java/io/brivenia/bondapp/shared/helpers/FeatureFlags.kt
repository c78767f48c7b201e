/*
 * The groups flag is recomputed from stored preferences on every read. It is true on the alpha
 * firmware channel or when the preferences record the groups feature.
 */
package io.brivenia.bondapp.shared.helpers

import brivenia.io.bondcommons.enums.FirmwareChannel

object FeatureFlags {
    val groups: Boolean
        get() = SharedPreferencesHelper.firmwareChannel == FirmwareChannel.ALPHA
                || SharedPreferencesHelper.hasBondWithGroupsFeature
}
