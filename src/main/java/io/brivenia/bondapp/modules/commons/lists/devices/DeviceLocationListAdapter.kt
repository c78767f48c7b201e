package io.brivenia.bondapp.modules.commons.lists.devices

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.enums.DashboardListCellType
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import io.brivenia.bondapp.modules.commons.lists.devices.viewholder.DeviceViewHolder
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations

class DeviceLocationListAdapter(val listener: DashboardClickListener) : CommonListAdapter() {

    /**
     * Setting items rebuilds displayData at once and queues submitList; assign a new list, because
     * mutating the old one runs no setter.
     */
    var items: List<DeviceCellData> = listOf()
        set(value) {
            field = value
            prepareItemsForDisplay()
        }

    private var displayData: ArrayList<CommonListItem> = arrayListOf()

    private fun prepareItemsForDisplay() {

        val result = arrayListOf<CommonListItem>()
        val dashboardListDeviceItems = arrayListOf<DashboardListCell.DeviceCell>()

        items.forEach {
            dashboardListDeviceItems.add(DashboardListCell.DeviceCell(it))
        }

        result += dashboardListDeviceItems

        // getItemCount and binding read displayData, which changes here, while submitList below
        // waits for animations.
        displayData = result

        // Submit only once running item animations are done
        recyclerView?.runAfterAllAnimations {
            // With no RecyclerView returned, nothing is submitted, but displayData already holds
            // the new items.
            submitList(displayData)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (DashboardListCellType.fromInt(viewType)) {
            DashboardListCellType.DEVICE -> {
                DeviceViewHolder(parent, listener)
            }
            else -> {
                // Any view type other than DEVICE is left to the base adapter.
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }

    override fun getItemCount() = displayData.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getOrNull makes a position outside displayData bind nothing instead of throwing.
        val item: CommonListItem? = displayData.getOrNull(position)
        if (holder is CommonBaseViewHolder && item != null) {
            holder.setup(item)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // -1 marks a position outside displayData.
        return displayData.getOrNull(position)?.viewType ?: -1
    }
}
