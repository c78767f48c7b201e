/*
 * Wraps a DeviceShadow as a DEVICE actor, printed as type:bondID:id.
 */
package brivenia.io.bondcommons.dataclasses

data class DeviceBondActor(val deviceShadow: DeviceShadow) :
    BondActor(BondActor.Type.DEVICE, ActorID.Device(deviceShadow.id, deviceShadow.bondId)) {

    override fun toString(): String {
        return "${type.value}:${(actorID as ActorID.Device).bondID}:${actorID.id}"
    }
}
