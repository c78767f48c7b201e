/*
 * Wraps the five kinds of dashboard cell data (bond, device, group, scene, sidekick) in one sealed
 * type so one list can hold them all. Each item is keyed by its cell's string form and exposes the
 * cell's loading flag as a non-null Boolean. mergeRetainingInstances matches fresh items to
 * displayed ones by that key and calls refreshData, which copies newer values into the displayed
 * item's own cell, so displayed instances stay in the list and only their contents change.
 */
package io.brivenia.bondapp.modules.dashboard

import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.dashboard.groups.GroupCellData
import io.brivenia.bondapp.modules.dashboard.scenes.SceneCellData
import io.brivenia.bondapp.shared.enums.UpgradableStatus
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.OnlineStatus

sealed class DashboardItem {

    /**
     * Matching key for mergeRetainingInstances; each subclass returns its cell's toString, so two
     * items match only when their cells print the same string.
     */
    abstract val identifier: String

    abstract var isLoading: Boolean

    /**
     * Copies state from newItem into this item's cell in place; does nothing when newItem is a
     * different subclass.
     */
    abstract fun refreshData(newItem: DashboardItem)

    data class BondDashboardItem(val bondCell: BondCellData) : DashboardItem() {

        override fun refreshData(newItem: DashboardItem) {
            if (newItem is BondDashboardItem) {
                // Online state is copied as is, while the fields below are copied only when the
                // new value is non-null, so a null there keeps the old value.
                bondCell.isOnline = newItem.bondCell.isOnline
                newItem.bondCell.isLoading?.let { bondCell.isLoading = it }
                newItem.bondCell.upgradableStatus?.let { bondCell.upgradableStatus = it }
                newItem.bondCell.bondShadow?.let { bondCell.bondShadow = it }
            }
        }

        // A null loading flag in the cell reads as false.
        override var isLoading: Boolean
            get() = bondCell.isLoading ?: false
            set(value) {
                bondCell.isLoading = value
            }

        override val identifier: String
            get() = bondCell.toString()
    }

    data class DeviceDashboardItem(val deviceCell: DeviceCellData) : DashboardItem() {
        override fun refreshData(newItem: DashboardItem) {
            if (newItem is DeviceDashboardItem) {
                // Each field is copied only when non-null, so partial fresh data never clears a
                // known value.
                newItem.deviceCell.isLoading?.let { deviceCell.isLoading = it }
                newItem.deviceCell.isOnline?.let { deviceCell.isOnline = it }
                newItem.deviceCell.upgradableStatus?.let { deviceCell.upgradableStatus = it }
                newItem.deviceCell.deviceShadow?.let { deviceCell.deviceShadow = it }
                newItem.deviceCell.cloudDevice?.let { deviceCell.cloudDevice = it }
            }
        }

        override var isLoading: Boolean
            get() = deviceCell.isLoading ?: false
            set(value) {
                deviceCell.isLoading = value
            }

        override val identifier: String
            get() = deviceCell.toString()

    }

    data class GroupDashboardItem(val groupCell: GroupCellData) : DashboardItem() {
        override fun refreshData(newItem: DashboardItem) {
            if (newItem !is GroupDashboardItem) return
            // Both fields are overwritten unconditionally, including any null shadow.
            groupCell.isLoading = newItem.groupCell.isLoading
            groupCell.groupShadow = newItem.groupCell.groupShadow
        }

        override var isLoading: Boolean
            get() = groupCell.isLoading
            set(value) {
                groupCell.isLoading = value
            }

        override val identifier: String
            get() = groupCell.toString()
    }

    data class SceneDashboardItem(val sceneCell: SceneCellData) : DashboardItem() {
        override fun refreshData(newItem: DashboardItem) {
            if (newItem !is SceneDashboardItem) return
            sceneCell.isLoading = newItem.sceneCell.isLoading
            // Online status keeps its old value when the new one is null; other fields are left to
            // the cell's own refresh.
            newItem.sceneCell.onlineStatus?.let { sceneCell.onlineStatus = it }
            sceneCell.refresh(newItem.sceneCell)
        }

        override var isLoading: Boolean
            get() {
                if (sceneCell.isLoading) return true
                return false
            }
            set(value) {
                sceneCell.isLoading = value
            }

        override val identifier: String
            get() = sceneCell.toString()
    }

    data class SidekickDashboardItem(val sidekickCell: SidekickCellData) : DashboardItem() {
        override fun refreshData(newItem: DashboardItem) {
            if (newItem !is SidekickDashboardItem) return
            // Same non-null rule as the device item for loading and online status; the rest goes
            // through the cell's refresh.
            newItem.sidekickCell.isLoading?.let { sidekickCell.isLoading = it }
            newItem.sidekickCell.onlineStatus?.let { sidekickCell.onlineStatus = it }
            sidekickCell.refresh(newItem.sidekickCell)
        }

        override var isLoading: Boolean
            get() = sidekickCell.isLoading ?: false
            set(value) {
                sidekickCell.isLoading = value
            }

        override val identifier: String
            get() = sidekickCell.toString()
    }

    override fun toString(): String {
        return when (this) {
            is BondDashboardItem     -> bondCell.toString()
            is DeviceDashboardItem   -> deviceCell.toString()
            is GroupDashboardItem    -> groupCell.toString()
            is SidekickDashboardItem -> sidekickCell.toString()
            is SceneDashboardItem -> sceneCell.toString()
        }
    }

    companion object {
        /**
         * Merges [fresh] items into [displayed], preserving elements that already exist by identifier.
         * Existing items are updated in-place via [refreshData] so their object identity is kept.
         * New items not yet displayed are appended at the end.
         */
        fun mergeRetainingInstances(displayed: List<DashboardItem>, fresh: List<DashboardItem>): List<DashboardItem> {
            // Keeps displayed items whose key occurs in fresh, in displayed order, and refreshes
            // each from the first fresh item with that key; since refreshData mutates, the result
            // holds the same instances as before.
            val retained = displayed.filter { d -> fresh.any { it.identifier == d.identifier } }.also { existing ->
                existing.forEach { item -> fresh.find { it.identifier == item.identifier }?.let { item.refreshData(it) } }
            }
            // Fresh items whose key is not displayed yet, in fresh order; duplicate keys among
            // them are all kept.
            val newItems = fresh.filter { f -> displayed.none { it.identifier == f.identifier } }
            // Example: displayed [A, B] and fresh [B2, C], with B2 keyed like B, give [B refreshed
            // from B2, C]; A drops out because fresh no longer has it.
            return retained + newItems
        }
    }
}
