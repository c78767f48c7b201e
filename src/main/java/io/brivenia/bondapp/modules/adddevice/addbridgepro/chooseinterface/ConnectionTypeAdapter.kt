/*
 * Supplies view holders for the connection-type rows by passing each view type to
 * ConnectionTypeListItem.getViewHolder.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface

import android.view.ViewGroup
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter

class ConnectionTypeAdapter : CommonListAdapter() {

    override fun createViewHolderOrNull(
        parent: ViewGroup,
        viewType: Int
    ) = ConnectionTypeListItem.getViewHolder(parent, viewType)
}
