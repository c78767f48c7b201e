/*
 * A BondActor of type SCENE built from a SceneShadow, whose ID is the shadow's ID plus its
 * shadows' bond IDs.
 */
package brivenia.io.bondcommons.dataclasses

data class SceneBondActor (
    val sceneShadow: SceneShadow
) : BondActor (
    Type.SCENE,
    ActorID.Scene(sceneShadow.id, sceneShadow.bondShadows.map { it.bondID })
) {
    override fun toString(): String = super.toString()

    // Only sceneShadow is compared, matching hashCode.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SceneBondActor) return false
        if (sceneShadow != other.sceneShadow) return false
        return true
    }
    override fun hashCode(): Int = sceneShadow.hashCode()
}
