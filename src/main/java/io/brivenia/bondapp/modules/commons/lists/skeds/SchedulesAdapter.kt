/*
 * Turns a flat list of schedule items into the sectioned rows that CommonListAdapter shows, and
 * creates view holders for sub-headers and schedule cells. updateSchedules splits the items by
 * owner kind in a fixed order: scenes, groups, channels, then devices. It passes each batch to
 * buildSection, which adds an optional sub-header and one row per actor and owner key. The
 * finished list is assigned to sectionedItems in one step. Each schedule cell holds the listener
 * so taps, long presses and switches reach it.
 */
package io.brivenia.bondapp.modules.commons.lists.skeds

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.devices.enums.DashboardListCellType
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.ListSubHeaderViewHolder
import io.brivenia.bondapp.shared.extensions.getIconImage
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.ChannelBondActor
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

class SchedulesAdapter(
        val listener: ScheduleClickListener
): CommonListAdapter() {

    /**
     * Only the sub-header type is built here. Every other type goes to
     * SchedulesItem.getViewHolder, which returns null for types it does not know.
     */
    override fun createViewHolderOrNull(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return when (viewType) {
            DashboardListCellType.SUB_HEADER.value -> ListSubHeaderViewHolder(parent, true)
            else -> {
                SchedulesItem.getViewHolder(parent, viewType)
            }
        }
    }

    fun updateSchedules(schedules: List<BondScheduleItem>, showDeviceNames: Boolean, context: Context) {
        val items = mutableListOf<List<CommonListItem>>()

        // Add SCENES
        val sceneSchedules = schedules.filter { it.bondSchedule.owner is BondSchedule.Owner.Scene }
        // Empty categories are skipped, so no title appears for a category with no schedules.
        if (sceneSchedules.isNotEmpty()) {
            val sceneSections = buildSection(context, showDeviceNames, context.getString(R.string.scenes), sceneSchedules)
            items.addAll(sceneSections)
        }

        // Add GROUPS
        val groupSchedules = schedules.filter { it.bondSchedule.owner is BondSchedule.Owner.Group }
        if (groupSchedules.isNotEmpty()) {
            val groupSections = buildSection(context, showDeviceNames, context.getString(R.string.groups), groupSchedules)
            items.addAll(groupSections)
        }

        // Add CHANNELS
        val groupedChannelSchedules = schedules.filter { it.bondSchedule.owner is BondSchedule.Owner.Channel }
                .groupBy { scheduleItem ->
                    val actor = scheduleItem.actorShadow.bondActor
                    // Channel schedules are grouped by their sidekick shadow's name, or its id
                    // when the name is null. A channel-owned schedule whose actor is not a
                    // ChannelBondActor gets the null key.
                    if (actor is ChannelBondActor) {
                        actor.sidekickShadow.let { it.name ?: it.id }
                    } else {
                        null
                    }
                }
        // Keys are sorted in natural order, and each sidekick becomes its own section. A null key
        // gets an empty title.
        groupedChannelSchedules.keys.sortedNaturalOrderBy { it }.forEach { sidekickShadowNameOrId ->
            groupedChannelSchedules[sidekickShadowNameOrId]?.let { channelSchedules ->
                val channelSections = buildSection(context, showDeviceNames, sidekickShadowNameOrId ?: "", channelSchedules)
                items.addAll(channelSections)
            }
        }

        // Add DEVICES
        val deviceSchedules = schedules.filter { it.bondSchedule.owner is BondSchedule.Owner.Device }
        if (deviceSchedules.isNotEmpty()) {
            val deviceSections = buildSection(context, showDeviceNames, context.getString(R.string.devices), deviceSchedules)
            items.addAll(deviceSections)
        }

        // The whole list is assigned at once, after all four categories have been added.
        this.sectionedItems = items
    }

    /** Section is a list of rows. Each row could a list of cell items. */
    private fun buildSection(
            context: Context,
            showDeviceNames: Boolean,
            title: String,
            schedules: List<BondScheduleItem>
    ): MutableList<List<CommonListItem>> {
        // Each element is one row. A row holds an optional section title followed by the schedule
        // cells of one actor and owner.
        val items = mutableListOf<List<CommonListItem>>()

        // Add SubHeader
        if (showDeviceNames) {
            items.add(listOf(DashboardListCell.SubHeader(title)))
        }

        // Add Items
        val groupedSchedules: Map<String, List<BondScheduleItem>> = schedules.groupBy { item ->
            val actorName = item.actorShadow.name
            // The key joins the actor name, the owner's bond IDs sorted and joined with "|", and
            // the owner ID, for example "Fan:A|B:o1". Sorting makes the same IDs in any order give
            // the same key. A null owner gives empty parts.
            val bondIds = item.bondSchedule.owner?.bondIDs?.sorted()?.joinToString("|") ?: ""
            val ownerId = item.bondSchedule.owner?.ownerID ?: ""

            "${actorName}:${bondIds}:${ownerId}"
        }
        // groupBy keeps the order in which keys first appear, so rows follow the order of the
        // input list.
        groupedSchedules.values.forEach { scheduleItems ->
            val rowItemsForArgument = mutableListOf<CommonListItem>()

            if (showDeviceNames) {
                // groupBy never makes an empty group, so first() always finds an item. Its actor
                // gives the row title and icon.
                val actorShadow = scheduleItems.first().actorShadow
                val sectionTitle = CommonListItem.SectionTitle(
                        title = actorShadow.name,
                        iconImage = actorShadow.bondActor.getIconImage(context)
                )
                rowItemsForArgument.add(sectionTitle)
            }

            // Every cell carries the listener and the item's nullable checked state as its
            // selection.
            scheduleItems.forEach { scheduleItem ->
                val sked = SchedulesItem.Sked(
                        scheduleItem = scheduleItem,
                        isSelected = scheduleItem.isChecked,
                        listener = listener
                )
                rowItemsForArgument.add(sked)
            }

            items.add(rowItemsForArgument)
        }


        return items
    }

}
