/*
 * Adapts one device's shadow and its bond's shadow into the shared actor shadow shape, filling
 * each base field from the device.
 */
package io.brivenia.bondapp.shared.pokos

import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.BondShadow
import brivenia.io.bondcommons.dataclasses.DeviceBondActor
import brivenia.io.bondcommons.dataclasses.DeviceShadow
import brivenia.io.bondcommons.enums.DeviceType

/**
 * A missing name falls back to the device ID, a null type becomes a list holding only UNKNOWN, a
 * null subtype gives an empty list, and schedules are owned by this device on its one bond.
 */
class DeviceActorShadow(
        var deviceShadow: DeviceShadow,
        var bondShadow: BondShadow
): ActorShadow(
        name = deviceShadow.name ?: deviceShadow.id,
        bondIDs = listOf(deviceShadow.bondId),
        bondActor = DeviceBondActor(deviceShadow),
        state = deviceShadow.state,
        types = deviceShadow.type?.let { listOf(it) } ?: listOf(DeviceType.UNKNOWN),
        subtypes = listOfNotNull(deviceShadow.subtype),
        properties = deviceShadow.properties,
        actions = deviceShadow.actions,
        scheduleOwner = BondSchedule.Owner.Device(deviceID = deviceShadow.id, bondID = deviceShadow.bondId),
        schedules = deviceShadow.schedules,
        bondShadows = listOf(bondShadow)
)
