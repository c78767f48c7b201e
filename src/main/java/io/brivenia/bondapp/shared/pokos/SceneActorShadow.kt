/*
 * Adapts a SceneShadow into an ActorShadow by mapping its fields into the parent constructor and
 * keeping the source shadow in a mutable property.
 */
package io.brivenia.bondapp.shared.pokos

import io.brivenia.bondapp.shared.extensions.subtypes
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.dataclasses.SceneBondActor
import brivenia.io.bondcommons.dataclasses.SceneShadow
import brivenia.io.bondcommons.enums.DeviceType

/**
 * The name falls back to the scene id when null, an empty type list becomes
 * listOf(DeviceType.UNKNOWN), and the schedule owner is a Scene built from the id and bond IDs.
 */
class SceneActorShadow(var sceneShadow: SceneShadow) : ActorShadow(
    sceneShadow.name ?: sceneShadow.id,
    sceneShadow.bondIDs,
    SceneBondActor(sceneShadow),
    null,
    sceneShadow.types.ifEmpty { listOf(DeviceType.UNKNOWN) },
    sceneShadow.subtypes,
    sceneShadow.properties,
    sceneShadow.actions,
    BondSchedule.Owner.Scene(sceneShadow.id, sceneShadow.bondIDs),
    sceneShadow.schedules,
    sceneShadow.bondShadows
)
