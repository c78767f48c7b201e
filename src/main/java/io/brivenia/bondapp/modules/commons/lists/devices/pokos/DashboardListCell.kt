/*
 * Models every row the dashboard list can show as a closed set of cell kinds, each tagged with a
 * DashboardListCellType whose value is passed to CommonListItem. Each kind answers the two checks
 * inherited from CommonListItem: isSameAs decides whether two cells stand for the same row, and
 * isContentSameAs decides whether that row's content differs. Device, bond, sidekick, scene and
 * group cells compare content by reference, so a change is only seen when a new data object is
 * placed in the cell.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.pokos

import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.BondCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.DeviceCellData
import io.brivenia.bondapp.modules.commons.lists.devices.dataclasses.SidekickCellData
import io.brivenia.bondapp.modules.commons.lists.devices.enums.DashboardListCellType
import io.brivenia.bondapp.modules.dashboard.groups.GroupCellData
import io.brivenia.bondapp.modules.dashboard.scenes.SceneCellData
import io.brivenia.bondapp.shared.extensions.displayName
import io.brivenia.bondapp.shared.pokos.WarningNotification

sealed class DashboardListCell(val type: DashboardListCellType) : CommonListItem(type.value) {

    /**
     * Device cells give their device name and bond cells the display name of their Bond shadow.
     * Every other cell kind, or a null met along either chain, falls back to "--".
     */
    val name: String
        get() = (this as? DeviceCell)?.deviceCellData?.name
            ?: (this as? BondCell)?.bondCellData?.bondShadow?.displayName
            ?: "--"

    data class DeviceCell(var deviceCellData: DeviceCellData) : DashboardListCell(DashboardListCellType.DEVICE) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is DeviceCell) return false
            // Identity needs both bondID and id, so two devices with the same id under different
            // bonds count as different rows.
            return deviceCellData.bondID == other.deviceCellData.bondID &&
                    deviceCellData.id == other.deviceCellData.id
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is DeviceCell) return false
            // Reference check: content counts as changed whenever a different DeviceCellData
            // instance is held, even with equal fields, while editing the same instance in place
            // reports no change.
            return deviceCellData === other.deviceCellData
        }
    }

    data class BondCell(var bondCellData: BondCellData) : DashboardListCell(DashboardListCellType.BOND) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is BondCell) return false
            return bondCellData.bondID == other.bondCellData.bondID
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is BondCell) return false
            // Same reference rule as device cells: swapping in a new BondCellData is what marks
            // the row changed.
            return bondCellData === other.bondCellData
        }
    }

    data class SidekickCell(var sidekickCellData: SidekickCellData) : DashboardListCell(DashboardListCellType.SIDEKICK) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SidekickCell) return false
            return sidekickCellData.id == other.sidekickCellData.id
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is SidekickCell) return false
            return sidekickCellData === other.sidekickCellData
        }
    }

    data class SceneDeviceCell(var sceneCellData: SceneCellData) : DashboardListCell(DashboardListCellType.SCENE) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is SceneDeviceCell) return false
            // Unlike device and bond cells, identity here rests on equals over the whole
            // SceneCellData rather than on an id, while content still uses the reference.
            return sceneCellData == other.sceneCellData
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is SceneDeviceCell) return false
            return sceneCellData === other.sceneCellData
        }
    }

    data class WarningBanner(var warningNotification: WarningNotification) : DashboardListCell(DashboardListCellType.WARNING_BANNER) {
        override fun isSameAs(other: CommonListItem): Boolean {
            // Any two banners count as the same row, so a new warning replaces the existing
            // banner's content instead of being treated as another row; content then differs when
            // the notifications are not equal.
            return other is WarningBanner
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return other is WarningBanner && this.warningNotification == other.warningNotification
        }
    }

    data class ListHeader(var titleResource: Int) : DashboardListCell(DashboardListCellType.LIST_HEADER) {
        override fun isSameAs(other: CommonListItem): Boolean {
            // Identity and content both rest on the string resource id, so a header with a
            // different title is a different row, never an updated one.
            return other is ListHeader && this.titleResource == other.titleResource
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return other is ListHeader && this.titleResource == other.titleResource
        }
    }

    data class SubHeader(var title: String) : DashboardListCell(DashboardListCellType.SUB_HEADER) {
        override fun isSameAs(other: CommonListItem): Boolean {
            return other is SubHeader && title == other.title
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return other is SubHeader && title == other.title
        }
    }

    data class GroupDeviceCell(var groupCellData: GroupCellData) : DashboardListCell(DashboardListCellType.GROUP) {
        override fun isSameAs(other: CommonListItem): Boolean {
            if (other !is GroupDeviceCell) return false
            // Identity rests on equals over the whole GroupCellData, as with scene cells.
            return groupCellData == other.groupCellData
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is GroupDeviceCell) return false
            return groupCellData === other.groupCellData
        }
    }

    object ReviewCard : DashboardListCell(DashboardListCellType.REVIEW_CARD) {
        override fun isSameAs(other: CommonListItem): Boolean {
            // ReviewCard is a single object, so the type check alone settles both identity and
            // content.
            return other is ReviewCard
        }

        override fun isContentSameAs(other: CommonListItem): Boolean {
            return other is ReviewCard
        }
    }

    data class LocationSection(var sectionTitle: String, var devices: List<DeviceCellData>, var sidekicks: List<SidekickCellData>) : DashboardListCell(DashboardListCellType.LOCATION_SECTION) {
        override fun isSameAs(other: CommonListItem): Boolean {
            // Sections are identified by title only; their device and sidekick lists matter only
            // for content.
            return other is LocationSection && this.sectionTitle == other.sectionTitle
        }

        // Items are matched by id and compared through their string representation
        override fun isContentSameAs(other: CommonListItem): Boolean {
            if (other !is LocationSection) return false
            if (this.sectionTitle != other.sectionTitle) return false
            // Example: both sections hold device (bondID 1, id 5), but it was renamed in other;
            // the match is found, the toString values differ, and the result is false.
            if (this.devices.size != other.devices.size) return false
            for (device in this.devices) {
                val otherDevice = other.devices.firstOrNull { it.bondID == device.bondID && it.id == device.id }
                // When no match exists, otherDevice is null and null?.toString() is null, which
                // never equals device.toString(), so a missing device also returns false.
                if (otherDevice?.toString() != device.toString()) {
                    return false
                }
            }
            if (this.sidekicks.size != other.sidekicks.size) return false
            for (sidekick in this.sidekicks) {
                // Sidekicks are matched by id alone, with the same size check first and the same
                // string comparison.
                val otherSidekick = other.sidekicks.firstOrNull { it.id == sidekick.id }
                if (otherSidekick?.toString() != sidekick.toString()) {
                    return false
                }
            }
            return true
        }
    }
}
