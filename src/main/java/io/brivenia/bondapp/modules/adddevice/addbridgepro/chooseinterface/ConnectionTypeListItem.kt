/*
 * Defines the list rows for choosing a setup connection type and the factory that builds their
 * view holders. getViewHolder first asks the shared CommonListItem factory. It falls back to
 * ConnectionTypeViewHolder only when that factory returns null and the view type is TYPE, so
 * shared view types take priority.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.chooseinterface

import android.view.ViewGroup

import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.shared.enums.SetupConnectionType

abstract class ConnectionTypeListItem(viewType: Int) : CommonListItem(viewType) {
    companion object {
        const val TYPE = 105

        fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? {
            val viewHolder = CommonListItem.getViewHolder(parent, viewType)
            if (viewHolder != null) {
                return viewHolder
            }
            if (viewType == TYPE) {
                return ConnectionTypeViewHolder(parent)
            }
            return null
        }
    }

    data class Type(val connectionType: SetupConnectionType, val callback: () -> Unit) : ConnectionTypeListItem(TYPE) {
        /**
         * Rows match on connectionType alone, so a row for the same type counts as the same row
         * even if its callback changed.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Type) {
                return false
            }
            return connectionType == other.connectionType
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Type) {
                return false
            }
            // The callback is compared with ==, which is identity for lambda instances, so a newly
            // created callback makes the content differ.
            return connectionType == other.connectionType && callback == other.callback
        }
    }
}
