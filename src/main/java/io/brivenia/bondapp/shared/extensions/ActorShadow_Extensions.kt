/*
 * Decides whether an actor shadow supports scheduling: devices defer to their device shadow, while
 * other actors go by their schedules list.
 */
package io.brivenia.bondapp.shared.extensions

import io.brivenia.bondapp.shared.pokos.ActorShadow
import io.brivenia.bondapp.shared.pokos.DeviceActorShadow

import brivenia.io.bondcommons.enums.BondType
import brivenia.io.bondcommons.enums.DeviceType

val ActorShadow.supportsSchedule: Boolean
    get() {
        if (isDevice) {
            // A failed cast or a missing device shadow yields false.
            return (this as? DeviceActorShadow)?.deviceShadow?.supportsSchedule ?: false
        }
        val hasSnowbird = bondShadows.any { BondType.fromSerial(it.bondID) == BondType.BRIDGE_SNOWBIRD }
        // Snowbird bridges and fireplaces only count when they already have schedules.
        if (hasSnowbird || types.contains(DeviceType.FIREPLACE)) {
            return !schedules.isNullOrEmpty()
        }
        // Other actors count even with an empty, non-null list.
        return schedules != null
    }
