/*
 * Works out which actions, device types and properties a sidekick channel offers. It first builds
 * a fallback from the accessory's channel data on the sidekick shadow. It then looks for a device
 * actor linked to that channel; if there is one, it loads that device's bond shadow from the cache
 * and uses the device's own actions instead. It falls back to the channel data when the device is
 * missing or the load fails.
 */
package io.brivenia.bondapp.shared.helpers

import io.reactivex.Observable
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.ActorID
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.dataclasses.SidekickShadow

object MateChannelActionsHelper {

    fun getActionsForChannel(
        channelNumber: String,
        sidekickShadow: SidekickShadow
    ): Observable<MateChannelActions> {

        val bbpActions = bbpActions(channelNumber, sidekickShadow)

        val deviceLink = sidekickShadow.channelLinks[channelNumber.toIntOrNull()]
            ?.firstOrNull { it.actor.type == BondActor.Type.DEVICE }

        // Any other kind of actor ID casts to null, so the fallback is emitted at once and no bond
        // shadow is loaded.
        val linkedDeviceActorID = deviceLink?.actor?.actorID as? ActorID.Device
            ?: return Observable.just(bbpActions)

        return BondHelper.getCachedBondShadow(linkedDeviceActorID.bondID)
            .map { bondShadow ->
                val linkedDevice = bondShadow.devices[linkedDeviceActorID.id]
                // A device ID that is absent from the loaded shadow also yields the fallback.
                linkedDevice?.let { linkedDeviceActions(it) } ?: bbpActions
            }
            .onErrorReturn {
                // Errors are turned into the fallback value, so subscribers never see the failure.
                BondLogger.logError("Failed to load linked device bond shadow", it)
                bbpActions
            }.toObservable()
    }

    private fun linkedDeviceActions(device: DeviceShadow): MateChannelActions =
        MateChannelActions(
            actions = device.actions,
            types = listOfNotNull(device.type),
            properties = device.properties
        )


    private fun bbpActions(
        channelNumber: String,
        sidekickShadow: SidekickShadow
    ): MateChannelActions {
        // No accessory shadow, or no entry for this channel, gives empty actions, no types and
        // null properties.
        val channelInfo =
            sidekickShadow.accessoryBondShadow?.channels?.get(channelNumber)
                ?: return MateChannelActions(emptyList(), emptyList(), null)

        return MateChannelActions(
            actions = channelInfo.actions ?: emptyList(),
            types = listOfNotNull(channelInfo.deviceType),
            properties = sidekickShadow.properties?.let { DeviceProperties(it, "properties") }
        )
    }
}
