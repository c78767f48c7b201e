package io.brivenia.bondapp.modules.adddevice.addcommons.searchingfordevice.viewholders

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration

/**
 * Divider between the rows of the searching-for-device list.
 */
class SearchDevicesItemDecoration(
    context: Context
) : DividerItemDecoration(
    context,
    VERTICAL
)
