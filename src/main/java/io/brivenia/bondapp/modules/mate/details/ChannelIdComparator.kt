/*
 * Sorts items by channelID, casting each to ChannelTechnology, so other types throw.
 */
package io.brivenia.bondapp.modules.mate.details

import io.brivenia.bondapp.shared.pokos.ChannelTechnology

class ChannelIdComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as ChannelTechnology).channelID, (o2 as ChannelTechnology).channelID)
}
