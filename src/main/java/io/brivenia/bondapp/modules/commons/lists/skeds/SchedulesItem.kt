/*
 * Defines the list item type for schedule cells and finds view holders for it. Shared item types
 * are tried through CommonListItem first. Only SKED then gives a SchedulesViewHolder, and any
 * other type gives null. Sked cells compare schedule identity in isSameAs, and schedule content,
 * actor shadow and selection in isContentSameAs.
 */
package io.brivenia.bondapp.modules.commons.lists.skeds

import android.view.ViewGroup
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.skeds.viewholders.SchedulesViewHolder
import io.brivenia.bondapp.shared.extensions.isContentSameAs
import io.brivenia.bondapp.shared.extensions.isSameAs

abstract class SchedulesItem(viewType: Int): CommonListItem(viewType) {

    companion object {
        /**
         * CommonListItem.getViewHolder is checked first, so a type it also handles would never
         * reach SchedulesViewHolder.
         */
        const val SKED = 28

        fun getViewHolder(parent: ViewGroup, viewType: Int): CommonBaseViewHolder? {
            val commonViewHolder = CommonListItem.getViewHolder(parent, viewType)
            if (commonViewHolder != null) {
                return commonViewHolder
            }

            return when (viewType) {
                SKED -> SchedulesViewHolder(parent)
                else -> null
            }
        }
    }

    data class Sked(
            val scheduleItem: BondScheduleItem,
            val isSelected: Boolean?,
            val listener: ScheduleClickListener
    ): SchedulesItem(SKED) {
        /**
         * Identity depends only on the schedule, so a change of selection or actor still counts as
         * the same cell.
         */
        override fun isSameAs(other: CommonListItem): Boolean {
            return other is Sked && scheduleItem.bondSchedule.isSameAs(other.scheduleItem.bondSchedule)
        }
        /**
         * A change in schedule content, actor shadow or selection counts as new content. The
         * listener is not compared.
         */
        override fun isContentSameAs(other: CommonListItem): Boolean {
            return other is Sked &&
                    scheduleItem.bondSchedule.isContentSameAs(other.scheduleItem.bondSchedule) &&
                    scheduleItem.actorShadow == other.scheduleItem.actorShadow &&
                    isSelected == other.isSelected
        }
    }

}
