package io.brivenia.bondapp.modules.commons.lists.common

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ActionViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.BetaTagViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.BulletInstructionViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CheckableViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ChoiceViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ColorWarningViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ConnectionStatusViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ExpandableHeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.GenericItemViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.HeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.HintViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ImageCardViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ImageHeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ImageViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.InfoViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.LoadingViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.LogoViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.MapViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.MultilineRoutingViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.MultilineWithBadgeViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.RoutingViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SectionTitleButtonViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SectionTitleViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SelectableViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SelectableWithActionViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SliderViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.SpaceViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ThumbnailViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.ToggleViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.UsageHistoryViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.WarningBannerViewHolder
import io.brivenia.bondapp.modules.commons.lists.skeds.viewholders.SchedulesViewHolder
import brivenia.io.bondcommons.enums.OnlineStatus

/**
 * viewType picks the holder in getViewHolder. Each subclass passes a fixed number that must match
 * its branch there, for example Choice passes 29 and gets a ChoiceViewHolder.
 */
abstract class CommonListItem(val viewType: Int) {

    /**
     * Returns true when both items stand for the same row, even if the row's shown values differ.
     * Returns false for any other subclass.
     */
    abstract fun isSameAs(other: CommonListItem): Boolean

    /**
     * Returns true when the row needs no rebind. Returns false for any other subclass.
     */
    abstract fun isContentSameAs(other: CommonListItem): Boolean

    data class Choice(
        val title: String,
        val options: List<String>,
        val selectedIndex: Int?,
        val identifier: String,
        val onOptionSelected: (Int) -> Unit
    ) : CommonListItem(29) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val choice = other as? Choice ?: return false
            // identifier alone is the row's key, so a new title or new options under the same
            // identifier count as the same row.
            return identifier == choice.identifier
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val choice = other as? Choice ?: return false
            // onOptionSelected is left out, so a new callback with otherwise equal fields is not
            // seen as a content change and the row is not rebound.
            return identifier == choice.identifier && title == choice.title &&
                options == choice.options &&
                selectedIndex == choice.selectedIndex
        }
    }

    data class ColorWarning(val message: String) : CommonListItem(17) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val warning = other as? ColorWarning ?: return false
            return this === other || message == warning.message
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val warning = other as? ColorWarning ?: return false
            return message == warning.message
        }
    }

    data class ConnectionStatus(
        val title: CharSequence,
        val subtitle: CharSequence? = null,
        val value: String? = null,
        val isLoading: Boolean = false,
        val onlineStatus: OnlineStatus? = null
    ) : CommonListItem(23) {

        override fun isSameAs(other: CommonListItem): Boolean {
            val status = other as? ConnectionStatus ?: return false
            // Titles are compared by their text, so a styled CharSequence and a plain String with
            // the same characters count as the same row.
            return this === status || title.toString() == status.title.toString()
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            val status = other as? ConnectionStatus ?: return false
            // A null subtitle becomes the text "null", so two null subtitles compare equal without
            // a separate null check.
            return title.toString() == status.title.toString() &&
                subtitle.toString() == status.subtitle.toString() &&
                value == status.value && isLoading == status.isLoading &&
                onlineStatus == status.onlineStatus
        }
    }

    companion object {

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<CommonListItem>() {
            // Only view type 27 is matched through isSameAs. For every other type, any two items
            // of the same class count as the same item, so those types' own isSameAs is never
            // consulted here.
            override fun areItemsTheSame(oldItem: CommonListItem, newItem: CommonListItem): Boolean =
                if (oldItem.viewType == 27) {
                    oldItem.isSameAs(newItem)
                } else {
                    (oldItem::class != newItem::class).not()
                }

            // The class check runs first, so isContentSameAs is only asked to compare items of its
            // own subclass.
            override fun areContentsTheSame(oldItem: CommonListItem, newItem: CommonListItem): Boolean =
                (oldItem::class != newItem::class).not() && oldItem.isContentSameAs(newItem)
        }

        // Creates the view holder for an item's view type, or null for an unknown type.
        fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? = when (viewType) {
            // Every number a CommonListItem passes to its constructor needs a branch here. Any
            // other number yields null.
            0 -> HeaderViewHolder(parent)
            2 -> RoutingViewHolder(parent)
            30 -> MultilineRoutingViewHolder(parent)
            31 -> MultilineWithBadgeViewHolder(parent)
            1 -> InfoViewHolder(parent)
            6 -> MapViewHolder(parent)
            3 -> ToggleViewHolder(parent)
            4 -> HintViewHolder(parent)
            5 -> SelectableViewHolder(parent)
            32 -> SelectableWithActionViewHolder(parent)
            7 -> ButtonViewHolder(parent)
            8 -> UsageHistoryViewHolder(parent)
            9 -> LoadingViewHolder(parent)
            10 -> BetaTagViewHolder(parent)
            11 -> SectionTitleViewHolder(parent)
            15 -> SectionTitleButtonViewHolder(parent)
            12 -> ThumbnailViewHolder(parent)
            13 -> ExpandableHeaderViewHolder(parent)
            14 -> CheckableViewHolder(parent)
            16 -> LogoViewHolder(parent)
            17 -> ColorWarningViewHolder(parent)
            18 -> ImageCardViewHolder(parent)
            19 -> ActionViewHolder(parent)
            20 -> BulletInstructionViewHolder(parent)
            21 -> SliderViewHolder(parent)
            28 -> SchedulesViewHolder(parent)
            24 -> WarningBannerViewHolder(parent)
            22 -> SpaceViewHolder(parent)
            25 -> ImageHeaderViewHolder(parent)
            26 -> ImageViewHolder(parent, true)
            29 -> ChoiceViewHolder(parent)
            27 -> GenericItemViewHolder(parent)
            23 -> ConnectionStatusViewHolder(parent)
            else -> null
        }
    }
}
