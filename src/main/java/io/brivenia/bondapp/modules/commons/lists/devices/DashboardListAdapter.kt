/*
 * Turns dashboard items and caller-supplied headers into one flat, ordered list of rows, then
 * creates and binds a view holder for each row type. prepareItemsForDisplay does the work: it
 * skips identical input and stores the new input. It then adds the headers, then scenes, groups,
 * optional accessory mates, a devices subheader, one section per location and finally bonds, and
 * submits the result once running animations finish. While it builds the location sections it sets
 * numberOfLocationSections, and location section holders read that value because this adapter is
 * passed to them as their size provider. getItemCount, getItemViewType and onBindViewHolder all
 * read currentList, which changes only when the deferred submission runs.
 */
package io.brivenia.bondapp.modules.commons.lists.devices

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.commons.lists.devices.enums.DashboardListCellType
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell.GroupDeviceCell
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell.SceneDeviceCell
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell.SidekickCell
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.BondViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.DashboardWarningBannerViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.DeviceViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.GroupDeviceViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.ListHeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.ListSubHeaderViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.LocationSectionViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.ReviewCardViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.SceneDeviceViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.SidekickViewHolder
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.modules.dashboard.DashboardItem
import io.brivenia.bondapp.modules.dashboard.DashboardItem.BondDashboardItem
import io.brivenia.bondapp.modules.dashboard.DashboardItem.DeviceDashboardItem
import io.brivenia.bondapp.modules.dashboard.DashboardItem.GroupDashboardItem
import io.brivenia.bondapp.modules.dashboard.DashboardItem.SceneDashboardItem
import io.brivenia.bondapp.modules.dashboard.DashboardItem.SidekickDashboardItem
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations
import io.brivenia.bondapp.shared.helpers.AppContextProvider
import brivenia.io.bondcommons.enums.SidekickType
import brivenia.io.bondcommons.extensions.sortedNaturalOrderBy

/**
 * The listener is handed to every list-row holder that onCreateViewHolder builds, except the
 * header and subheader holders.
 */
class DashboardListAdapter(
    val listener: DashboardClickListener,
) : CommonListAdapter(), DashboardItemSizeProvider {
    /**
     * Read only in onCreateViewHolder for the header, subheader and location section holders, so
     * changing it affects only holders created after the change.
     */
    var lightBackground = false
    // Whether a header is shown above the bond cells
    var showBridgeHeader = false
    /**
     * Kept so the next prepareItemsForDisplay call can compare against it and skip the rebuild
     * when nothing changed.
     */
    var headers = listOf<CommonListItem>(); private set
    var items = listOf<DashboardItem>(); private set
    /**
     * Starts at 1 and is overwritten only when the device branch runs, so a pass with no devices
     * keeps the previous count.
     */
    override var numberOfLocationSections = 1


    // This method processes the supplied headers and displayable items and prepares the list to be submitted for visual updates
    // It doesn't matter if the headers and items supplied are duplicated, the adapter checks by itself if submit is needed by doing an equality
    fun prepareItemsForDisplay(items: List<DashboardItem>, headers: List<CommonListItem>, showAccessories: Boolean = false) {
        // Return early if both lists are equal
        if (items == this.items && headers == this.headers) return

        // Stores a copy of the incoming list, so later changes to the caller's list do not alter
        // the copy used in the next equality check.
        this.items = items.toList()
        this.headers = headers

        // The order of the add calls below is the order the rows appear on screen.
        val finalList = arrayListOf<CommonListItem>()

        // Add headers as pure items to the stack
        finalList.addAll(headers)

        // Add Scene header
        val hasScenes = items.any { it is SceneDashboardItem }
        // The subheader is added only when at least one scene exists, so an empty section never
        // shows a bare title.
        if (hasScenes) {
            val sceneHeader = AppContextProvider.context.getString(R.string.scenes)
            finalList.add(DashboardListCell.SubHeader(title = sceneHeader))
            val scenes = items.mapNotNull { (it as? SceneDashboardItem)?.sceneCell }
            // Scenes are sorted by name, so the order of the input list does not matter.
            finalList.addAll(scenes.map { SceneDeviceCell(sceneCellData = it) }.sortedNaturalOrderBy { it.name })
        }

        val hasGroups = items.any { it is GroupDashboardItem }
        if (hasGroups) {
            // Add Group header
            val groupHeader = AppContextProvider.context.getString(R.string.groups)
            finalList.add(DashboardListCell.SubHeader(title = groupHeader))
            val groups = items.mapNotNull { (it as? GroupDashboardItem)?.groupCell }
            finalList.addAll(groups.map { GroupDeviceCell(groupCellData = it) }.sortedNaturalOrderBy { it.name })
        }

        // Add accessories
        val hasAccessories = if (showAccessories) {
            val sidekicks = items.filterIsInstance<SidekickDashboardItem>()
            // A sidekick counts as a mate when SidekickType.fromBondID, applied to its id, returns
            // MATE.
            val mates = sidekicks.filter { SidekickType.fromBondID(it.sidekickCell.id) == SidekickType.MATE }
            val hasMates = mates.isNotEmpty()
            if (hasMates) {
                // Add Accessories
                val accHeader = AppContextProvider.context.getString(R.string.accessories)
                finalList.add(DashboardListCell.SubHeader(title = accHeader))
                finalList.addAll(mates.map { SidekickCell(sidekickCellData = it.sidekickCell) })
            }
            // If accessories are requested but no mates exist, hasAccessories is false and no
            // accessories header is added.
            hasMates
        } else false

        // Only add devices header when other sections are shown above the devices
        if (hasAccessories || hasScenes || hasGroups) {
            // Add Device header
            val deviceHeader = AppContextProvider.context.getString(R.string.devices)
            // Example: with only devices and bonds, none of the three flags is set and no devices
            // header is added.
            finalList.add(DashboardListCell.SubHeader(title = deviceHeader))
        }

        // When accessories are shown, mate sidekicks are listed there instead of with the devices
        val hasDevices = items.any { it is DeviceDashboardItem || (showAccessories && (it as? SidekickDashboardItem)?.sidekickCell != null && SidekickType.fromBondID((it as? SidekickDashboardItem)?.sidekickCell!!.id) != SidekickType.MATE) || (it is SidekickDashboardItem && !showAccessories) }
        if (hasDevices) {
            val devices = items.mapNotNull { (it as? DeviceDashboardItem)?.deviceCell }.sortedNaturalOrderBy { it.name }
            // groupBy keeps the name order inside each location because the list was sorted first.
            val devicesByLocation: Map<String, List<DeviceCellData>> = devices.groupBy { it.location }

            // Group the sidekicks by location the same way as the devices
            val sideKicks = items.mapNotNull { (it as? SidekickDashboardItem)?.sidekickCell }
                .filter { !showAccessories || SidekickType.fromBondID(it.id) != SidekickType.MATE }
                .sortedNaturalOrderBy { it.name ?: it.id }
            // Sidekicks with a null name are sorted by their id instead.
            val sideKickysByLocation: Map<String, List<SidekickCellData>> = sideKicks.groupBy { it.location }

            // Merge both the maps and find unique sub headers [Locations] on both map
            val headers = devicesByLocation.keys.toMutableSet().apply { addAll(sideKickysByLocation.keys) }

            // Set size before feeding the list
            numberOfLocationSections = headers.size

            // Extract each header sub category and add it and it items to display data
            val sortedHeaders = headers.sortedNaturalOrderBy { it }
            sortedHeaders.forEach { header ->
                val devicesForHeader = devicesByLocation[header] ?: listOf()
                val sideKicksForHeader = sideKickysByLocation[header] ?: listOf()
                // Each location becomes a single row that carries its devices and sidekicks,
                // rather than one row per device.
                finalList.add(DashboardListCell.LocationSection(sectionTitle = header, devices = devicesForHeader, sidekicks = sideKicksForHeader))
            }
        }

        // Add Bonds
        val hasBonds = items.any { it is BondDashboardItem }
        if (hasBonds) {
            // With showBridgeHeader false, bonds are listed with no title.
            if (showBridgeHeader) {
                // Above a devices section the bonds get a subheader with a resolved string.
                // Without one they get a top-level list header that carries the string resource
                // id.
                if (hasDevices) {
                    val myBondHeader = AppContextProvider.context.getString(R.string.my_bonds)
                    finalList.add(DashboardListCell.SubHeader(title = myBondHeader))
                } else {
                    finalList.add(DashboardListCell.ListHeader(titleResource = R.string.my_bonds))
                }
            }
            val bonds = items.mapNotNull { (it as? BondDashboardItem)?.bondCell }
            // Bonds are sorted by name, just like scenes and groups.
            finalList.addAll(bonds.map { DashboardListCell.BondCell(bondCellData = it) }.sortedNaturalOrderBy { it.name })
        }

        // Process items changes after all the recycler item animations are completed
        recyclerView?.runAfterAllAnimations {
            // The submission waits for running animations to finish and then for a posted message.
            // If recyclerView is null, nothing is submitted.
            recyclerView?.post {
                // The list submitted is the one built during this call, even if the stored items
                // and headers change before the post runs.
                submitList(finalList)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Provide the view based on the view type
        val cellType = DashboardListCellType.fromInt(value = viewType)

        return when (cellType) {
            DashboardListCellType.LIST_HEADER        -> ListHeaderViewHolder(parent = parent,lightBackground)
            DashboardListCellType.LOCATION_SECTION   -> LocationSectionViewHolder(parent = parent, lightBackground, listener = listener, sizeProvider = this)
            DashboardListCellType.SUB_HEADER         -> ListSubHeaderViewHolder(parent = parent, lightBackground)
            DashboardListCellType.DEVICE             -> DeviceViewHolder(parent = parent, listener = listener)
            DashboardListCellType.GROUP              -> GroupDeviceViewHolder(parent = parent, listener)
            DashboardListCellType.BOND               -> BondViewHolder(parent = parent, listener = listener)
            DashboardListCellType.REVIEW_CARD        -> ReviewCardViewHolder(parent = parent, listener = listener)
            DashboardListCellType.WARNING_BANNER     -> DashboardWarningBannerViewHolder(parent = parent, listener = listener)
            DashboardListCellType.SIDEKICK           -> SidekickViewHolder(parent = parent, listener = listener)
            DashboardListCellType.SCENE              -> SceneDeviceViewHolder(parent = parent, listener = listener)
            else -> super.onCreateViewHolder(parent = parent, viewType = viewType)
        }
    }

    /**
     * Counts the submitted list, so it lags behind items and headers until the deferred submit
     * runs.
     */
    override fun getItemCount() = currentList.size

    /**
     * Returns -1 for a position outside the current list.
     */
    override fun getItemViewType(position: Int) = currentList.getOrNull(index = position)?.viewType ?: -1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A position outside the current list binds nothing.
        val item = currentList.getOrNull(index = position) ?: return
        // Only holders that extend CommonBaseViewHolder are set up, and each one receives the
        // whole row item.
        when (holder) {
            is CommonBaseViewHolder -> holder.setup(listItem = item)
        }
    }
}
