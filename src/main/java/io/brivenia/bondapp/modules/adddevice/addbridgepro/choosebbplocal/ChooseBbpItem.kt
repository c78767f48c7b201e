/*
 * Defines the Bridge Pro list item and its view-type code, plus a factory that asks CommonListItem
 * for a holder first and falls back to BridgeProViewHolder for BRIDGE_PRO.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.choosebbplocal

import android.view.ViewGroup

import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder

abstract class ChooseBbpItem(viewType: Int): CommonListItem(viewType) {
    companion object {
        const val BRIDGE_PRO = 105

        /**
         * Because common types are checked first, BRIDGE_PRO only takes effect when CommonListItem
         * returns no holder for 105.
         */
        fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? {
            val viewHolder = CommonListItem.getViewHolder(parent = parent, viewType = viewType)
            if (viewHolder != null) return viewHolder
            return when (viewType) {
                BRIDGE_PRO -> BridgeProViewHolder(parent)
                else -> null
            }
        }
    }

    data class BridgePro( val bondID:String?, val callback: () -> Unit ): ChooseBbpItem(BRIDGE_PRO) {
        /**
         * Both checks compare only bondID, so a changed callback alone does not count as a content
         * change.
         */
        override fun isSameAs(other: CommonListItem) = other is BridgePro && bondID == other.bondID
        override fun isContentSameAs(other: CommonListItem) = other is BridgePro && bondID == other.bondID
    }
}
