/*
 * Wraps a group shadow as a group-type actor whose ID holds the group's id and its bond shadows'
 * bond IDs, in list order.
 */
package brivenia.io.bondcommons.dataclasses

data class GroupBondActor(val groupShadow: GroupShadow) :
    BondActor(type = BondActor.Type.GROUP, actorID = ActorID.Group(
            id = groupShadow.id,
            bondIDs = groupShadow.bondShadows.map { it.bondID }
        )
    ) {

    // Replaces the data class's generated text with BondActor's.
    override fun toString(): String {
        return super.toString()
    }
}
