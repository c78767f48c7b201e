/*
 * Adapts a group's shadow into the shared actor shadow shape, passing its several bond IDs and
 * bond shadows straight through.
 */
package io.brivenia.bondapp.shared.pokos

import io.brivenia.bondapp.shared.extensions.subtypes
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.GroupBondActor
import brivenia.io.bondcommons.dataclasses.GroupShadow
import brivenia.io.bondcommons.enums.DeviceType

/**
 * A missing name falls back to the group ID, null types become a list holding only UNKNOWN, and
 * schedules are owned by the group across all its bond IDs.
 */
class GroupActorShadow(
    var groupShadow: GroupShadow
) : ActorShadow(
    name = groupShadow.name ?: groupShadow.id,
    bondIDs = groupShadow.bondIDs,
    bondActor = GroupBondActor(groupShadow),
    state = groupShadow.state,
    types = groupShadow.types ?: listOf(DeviceType.UNKNOWN),
    subtypes = groupShadow.subtypes,
    properties = groupShadow.properties,
    actions = groupShadow.actions,
    scheduleOwner = BondSchedule.Owner.Group(groupID = groupShadow.id, bondIDs = groupShadow.bondIDs),
    schedules = groupShadow.schedules,
    bondShadows = groupShadow.bondShadows
)
