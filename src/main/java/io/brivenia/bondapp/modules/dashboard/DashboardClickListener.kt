/*
 * Callbacks a dashboard raises for taps on bonds, sidekicks, groups, devices, scenes, cloud
 * devices and warning banners, and for a review prompt's answer.
 */
package io.brivenia.bondapp.modules.dashboard

import io.brivenia.bondapp.shared.pokos.WarningNotification
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.CloudDevice
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow

/**
 * Each method has an empty default body, so an implementer overrides only the events it handles.
 */
interface DashboardClickListener {
    fun onBondClicked(bond: BondShadow) {}

    fun onSidekickClicked(sidekick: SidekickShadow) {}

    fun onGroupClicked(group: GroupShadow) {}

    fun onDeviceClicked(device: DeviceShadow) {}

    fun onSceneClicked(scene: SceneShadow) {}

    fun onCloudDeviceClicked(cloudDevice: CloudDevice) {}

    fun onWarningBannerButtonTapped(warningNotification: WarningNotification) {}

    fun onReviewResponse(isEnjoying: Boolean, isWillingToReview: Boolean) {}
}
