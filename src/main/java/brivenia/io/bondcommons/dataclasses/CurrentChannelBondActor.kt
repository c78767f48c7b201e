package brivenia.io.bondcommons.dataclasses

/**
 * Current channel BondActor.
 *
 * @property channelID Channel identifier
 * @property sidekickID Sidekick identifier
 */
data class CurrentChannelBondActor (
    val channelID: String,
    val sidekickID: String
) : BondActor(
    BondActor.Type.CHANNEL,
    ActorID.Channel(channelID, sidekickID),
) {

    /**
     * Overriding stops the data class from generating its own toString, so BondActor's format is
     * kept.
     */
    override fun toString(): String {
        val result = super.toString()
        return result
    }
}
