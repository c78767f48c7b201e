/*
 * Defines the three row kinds of the groups list (group, remote button, subtitle header) as
 * CommonListItem subclasses. Each kind carries a view type constant. The list diffing uses
 * isSameAs to decide whether two items are the same row and isContentSameAs to decide whether that
 * row must be redrawn. The companion maps a view type to the matching view holder.
 */
package io.brivenia.bondapp.modules.dashboard.groups.adapter

import android.view.ViewGroup

import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.dashboard.groups.GroupCellData
import io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders.DeviceGroupRemoteViewHolder
import io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders.GroupRemoteButtonViewHolder
import io.brivenia.bondapp.modules.dashboard.groups.adapter.viewholders.TitleHeaderViewHolder

abstract class GroupsItem(viewType: Int): CommonListItem(viewType) {

    data class Group(
        val group: GroupCellData,
        val groupListener : () -> Unit,
        val remoteClickListener: RemoteControlsClickListener
        ) : GroupsItem(GROUP) {

        override fun isSameAs(other: CommonListItem): Boolean {
            // Row identity needs equal GroupCellData; the listener lambdas play no part in this
            // check.
            return other is Group && this.group == other.group
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            // Content is compared by string form; if other is not a Group the right side is null,
            // so the result is false.
            return this.group.toString() == (other as? Group)?.group?.toString()
        }

    }

    data class RemoteButton(
        val remoteControlCell: RemoteControlCell,
        val listener: RemoteControlsClickListener

    ) : GroupsItem(REMOTE_BUTTON) {

        override fun isSameAs(other: CommonListItem): Boolean {
            // Two buttons are the same row when their cells share an indentifier, even if other
            // cell fields changed.
            return other is RemoteButton && this.remoteControlCell.indentifier == other.remoteControlCell.indentifier
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return remoteControlCell == (other as? RemoteButton)?.remoteControlCell
        }

    }

    data class SubtitleHeader(
        val subtitle: String
    ) : GroupsItem(SUBTITLE_HEADER) {

        override fun isSameAs(other: CommonListItem): Boolean {
            // Any two subtitle headers count as the same row, so a new subtitle text redraws that
            // row rather than replacing it.
            return other is SubtitleHeader
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return subtitle == (other as? SubtitleHeader)?.subtitle
        }

    }

    companion object {

        /**
         * These ids must not clash with view types that CommonListItem.getViewHolder handles,
         * because that lookup runs first and would win.
         */
        const val GROUP = 105
        const val REMOTE_BUTTON = 106
        const val SUBTITLE_HEADER = 107

        fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? {
            // Common view types are tried first; only when that returns null are the group types
            // matched, and an unknown type yields null.
            return CommonListItem.getViewHolder(parent, viewType)
                    ?: when (viewType) {
                        GROUP -> DeviceGroupRemoteViewHolder(parent)
                        REMOTE_BUTTON -> GroupRemoteButtonViewHolder(parent)
                        SUBTITLE_HEADER -> TitleHeaderViewHolder(parent)
                        else -> null
                    }
        }
    }
}
