/*
 * Presents one channel of a sidekick as an ActorShadow. It takes channel-level details from
 * channelInfo and connection-level details from sidekickShadow.
 */
package io.brivenia.bondapp.shared.pokos

import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.ChannelBondActor
import brivenia.io.bondcommons.dataclasses.ChannelInfo
import brivenia.io.bondcommons.dataclasses.DeviceProperties
import brivenia.io.bondcommons.dataclasses.SidekickShadow
import brivenia.io.bondcommons.enums.DeviceType
import brivenia.io.bondcommons.extensions.toHashMap
import brivenia.io.bondcommons.extensions.toMap

/**
 * The base values are computed once at construction, so assigning channelInfo or sidekickShadow
 * later leaves the inherited name, actions and other fields unchanged.
 */
class ChannelActorShadow(
    var channelInfo: ChannelInfo,
    var sidekickShadow: SidekickShadow,
) : ActorShadow(
    name = channelInfo.name
        ?: sidekickShadow.name
        ?: sidekickShadow.id,
    bondIDs = sidekickShadow.bondShadows.map { it.bondID },
    bondActor = ChannelBondActor(channelInfo, sidekickShadow),
    state = sidekickShadow.state,
    types = listOf(channelInfo.deviceType ?: DeviceType.UNKNOWN),
    subtypes = listOf(),
    properties = sidekickShadow.properties?.toMap()?.toHashMap()?.let {
        // Properties are null when the sidekick shadow has none.
        DeviceProperties.fromValues(HashMap(it))
    },
    actions = channelInfo.actions ?: listOf(),
    scheduleOwner = BondSchedule.Owner.Channel(
        channelInfo.channelID,
        sidekickShadow.id
    ),
    schedules = channelInfo.schedules,
    bondShadows = sidekickShadow.bondShadows
)
