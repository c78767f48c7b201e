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
     * Setting items queues submitList, which updates displayData; assign a new list, because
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

        // getItemCount and binding read displayData, so it changes only when the submitted list is
        // applied, together with the change notifications.
        val rv = recyclerView
        if (rv == null) {
            // With no RecyclerView returned, nothing is submitted, but displayData holds
            // the new items.
            displayData = result
            return
        }

        // Submit only once running item animations are done
        rv.runAfterAllAnimations {
            submitList(result) { displayData = result }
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
