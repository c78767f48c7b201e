/*
 * Maps each channel-link capability state to an optional list header that explains why linking is
 * unavailable. The when is exhaustive, so a new enum value will not compile until it is handled
 * here.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.enums.ChannelLinkCapabilityState

/**
 * Get an unavailable info cell for channel linking enum.
 */
fun ChannelLinkCapabilityState.unavailableInfoCell(context: Context): CommonListItem? = when (this) {
    // Linking is possible, so no info cell is shown.
    ChannelLinkCapabilityState.CAN_LINK -> null
    ChannelLinkCapabilityState.NO_COMPATIBLE_BOND -> CommonListItem.Header(
        title = context.getString(R.string.channel_linking_no_bond_connect_capability)
    )
    ChannelLinkCapabilityState.NEEDS_RECONFIGURE -> CommonListItem.Header(
        title = context.getString(R.string.channel_linking_no_bond_in_bond_sync)
    )
}
