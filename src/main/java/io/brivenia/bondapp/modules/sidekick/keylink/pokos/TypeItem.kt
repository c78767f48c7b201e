/*
 * Describes one actor-type choice, optionally narrowed to a device type, and derives its title,
 * icon and analytics name from it. Groups, scenes and channels get fixed values. Any other actor
 * type uses the device type's own extensions, falling back to generic device values when type is
 * null.
 */
package io.brivenia.bondapp.modules.sidekick.keylink.pokos

import io.brivenia.bondapp.R
import io.brivenia.bondapp.shared.extensions.analyticsName
import io.brivenia.bondapp.shared.extensions.iconImageResource
import io.brivenia.bondapp.shared.extensions.titleResource
import brivenia.io.bondcommons.dataclasses.BondActor
import brivenia.io.bondcommons.enums.DeviceType

data class TypeItem(val actorType: BondActor.Type,
                    val type: DeviceType? = null) {

    // region --- Getters ---

    val titleResource: Int
        get() = when (actorType) {

            BondActor.Type.GROUP -> R.string.groups

            BondActor.Type.SCENE -> R.string.scenes

            // Actor types other than these three fall through to the device type's title.
            BondActor.Type.CHANNEL -> R.string.channel

            else -> type?.titleResource ?: R.string.device
        }


    val iconImageResource: Int
        get() = when (actorType) {

            BondActor.Type.GROUP -> R.drawable.ic_group

            BondActor.Type.SCENE -> R.drawable.ic_scene

            BondActor.Type.CHANNEL -> R.drawable.ic_mate

            else -> type?.iconImageResource ?: R.drawable.ic_generic_device
        }


    /**
     * Example: an actor type outside the three listed, with type null, yields "device".
     */
    val analyticsName: String
        get() = when (actorType) {

            BondActor.Type.GROUP -> "group"

            BondActor.Type.SCENE -> "scene"

            BondActor.Type.CHANNEL -> "channel"

            else -> type?.analyticsName ?: "device"
        }

    // endregion
}
