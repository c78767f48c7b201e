/*
 * Builds a channel-type actor keyed by the channel ID and the shadow id.
 */
package brivenia.io.bondcommons.dataclasses

data class ChannelBondActor(
    val channelInfo: ChannelInfo,
    val sidekickShadow: SidekickShadow
) : BondActor(Type.CHANNEL, ActorID.Channel(channelInfo.channelID, sidekickShadow.id)) {

    /**
     * Keeps BondActor's text instead of the data-class default.
     */
    override fun toString(): String {
        return super.toString()
    }
}
