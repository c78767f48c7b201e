package io.brivenia.bondapp.modules.commons.lists.common

import io.brivenia.bondapp.shared.extensions.isContentSameAs
import io.brivenia.bondapp.shared.pokos.ImageSource
import brivenia.io.bondcommons.dataclasses.UsageHistoryItem

sealed class CommonListItem(val typeId: Int) {

    data class Thumbnail(
        val title: String,
        val description: CharSequence?,
        val imageSource: ImageSource?,
        val identifier: String? = null,
        val onTapCallback: (() -> Unit)? = null,
        val onHoldCallback: (() -> Unit)? = null,
        val isEnabled: Boolean = true,
        val value: CharSequence? = null
    ) : CommonListItem(typeId = 0x000C) {
        /**
         * Matched by title alone, so two thumbnails sharing a title count as the same item.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Thumbnail) return false
            return this === other || this.title == other.title
        }

        /**
         * Callbacks are left out, so a change only to onTapCallback or onHoldCallback reads as
         * unchanged content.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Thumbnail) return false
            return (this.title == other.title
                    && this.description == other.description
                    && this.imageSource == other.imageSource
                    && this.identifier == other.identifier
                    && this.value == other.value
                    && this.isEnabled == other.isEnabled)
        }
    }

    /**
     * state is mutable and part of the generated equals and hashCode, so flipping it in place
     * changes how this item compares and hashes.
     */
    data class Toggle(
        val title: String,
        val description: String?,
        var state: Boolean,
        val listener: Listener,
        val iconImage: ImageSource? = null,
        val cellListener: (() -> Unit)? = null
    ) : CommonListItem(typeId = 0x0003) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is Toggle) return false
            return this === other || this.title == other.title
        }

        /**
         * Listener is not a data class and lambdas compare by reference, so a fresh Listener or
         * cellListener built for an otherwise equal toggle makes the contents differ.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is Toggle) return false
            return (this.title == other.title
                    && this.description == other.description
                    && this.state == other.state
                    && this.listener == other.listener
                    && this.iconImage == other.iconImage
                    && this.cellListener == other.cellListener)
        }

        class Listener(
            val onCellTapped: (() -> Unit)? = null,
            val onCellLongTapped: (() -> Unit)? = null,
            val onToggleChanged: (Boolean) -> Unit
        )
    }

    data class UsageHistory(
        val usageHistoryItem: UsageHistoryItem,
        val isSingleDevice: Boolean
    ) : CommonListItem(typeId = 0x0008) {

        /**
         * Identity is decided by content here, so an item whose usage data changes counts as a
         * different item rather than a changed one.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is UsageHistory) return false
            return this === other || this.usageHistoryItem.isContentSameAs(other.usageHistoryItem)
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is UsageHistory) return false
            return this.usageHistoryItem.isContentSameAs(other.usageHistoryItem)
        }
    }

    data class WarningBanner(
        val message: String,
        val color: Int? = null,
    ) : CommonListItem(typeId = 0x0018) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is WarningBanner) return false
            return this === other || this.message == other.message
        }

        /**
         * color is ignored, so a banner whose only change is its color reads as unchanged.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is WarningBanner) return false
            return (this.message == other.message)
        }
    }
}
