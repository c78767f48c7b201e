/*
 * Defines the rows a paired-remotes list can show: a plain address, a sidekick address, and a
 * sidekick shard with remove, rename and location actions. Each row carries a view type code, and
 * getViewHolder turns that code back into a holder, so the two must stay in step. isSameAs decides
 * whether two rows are the same entry, and isContentSameAs decides whether a matching row needs
 * redrawing. Both return false when the other row is of a different kind.
 */
package io.brivenia.bondapp.modules.remote.sbb.manageremotes.adapter

import android.view.ViewGroup

import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder

import brivenia.io.bondcommons.dataclasses.SidekickAddress
import brivenia.io.bondcommons.dataclasses.SidekickShard

abstract class RemoteAddressListItem(viewType: Int) : CommonListItem(viewType) {

    companion object {
        /**
         * Codes 105 to 107 must not clash with any view type that CommonListItem.getViewHolder
         * already handles, because that lookup runs first.
         */
        const val ADDRESS = 105
        const val SIDEKICK = 106
        const val BOND_SIDEKICK = 107

        /**
         * Common view types take priority. Only when that lookup returns null are the three remote
         * codes tried, and all three build the same RemoteAddressViewHolder. Any other code gives
         * null.
         */
        fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? =
            CommonListItem.getViewHolder(parent, viewType) ?: when (viewType) {
                ADDRESS, SIDEKICK, BOND_SIDEKICK -> RemoteAddressViewHolder(parent)
                else -> null
            }
    }

    data class AddressItem(
        val address: String,
        val showDeleteButton: Boolean,
        val onRemoteRemovedListener: ((String) -> Unit)?,
    ) : RemoteAddressListItem(ADDRESS) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val otherItem = (other as? AddressItem) ?: return false

            return  this.address == otherItem.address
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val otherItem = (other as? AddressItem) ?: return false

            // Kotlin compares listener lambdas by reference, so a new lambda created on each
            // rebuild makes the row look changed even when the address is the same.
            return this.address == otherItem.address &&
                    this.showDeleteButton == otherItem.showDeleteButton &&
                    this.onRemoteRemovedListener == otherItem.onRemoteRemovedListener
        }
    }

    data class SidekickItem(
        val sidekick: SidekickAddress,
        val onRemoteRemovedListener: ((String) -> Unit)?,
    ) : RemoteAddressListItem(SIDEKICK) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val otherItem = (other as? SidekickItem) ?: return false

            return  this.sidekick == otherItem.sidekick
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val otherItem = (other as? SidekickItem) ?: return false

            return this.sidekick == otherItem.sidekick &&
                    this.onRemoteRemovedListener == otherItem.onRemoteRemovedListener
        }
    }

    data class BondSidekickItem(
        val sidekick: SidekickShard,
        val onRemoveTapped: ((SidekickShard) -> Unit)?,
        val onRenameTapped: ((SidekickShard) -> Unit)?,
        val onChangeLocationTapped: ((SidekickShard) -> Unit)?,
    ) : RemoteAddressListItem(BOND_SIDEKICK) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val otherItem = (other as? BondSidekickItem) ?: return false

            // Identity rests on the shard id alone, so a renamed or moved shard keeps its row, and
            // the content check below catches the change.
            return  this.sidekick.id == otherItem.sidekick.id
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val otherItem = (other as? BondSidekickItem) ?: return false

            return this.sidekick.id == otherItem.sidekick.id &&
                this.sidekick.name == otherItem.sidekick.name &&
                this.sidekick.location == otherItem.sidekick.location &&
                this.onRemoveTapped == otherItem.onRemoveTapped &&
                this.onRenameTapped == otherItem.onRenameTapped &&
                this.onChangeLocationTapped == otherItem.onChangeLocationTapped
        }
    }
}
