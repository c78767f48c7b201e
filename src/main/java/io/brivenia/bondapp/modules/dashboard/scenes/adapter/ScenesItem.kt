/*
 * Describes one scene for the dashboard list. It implements the two comparisons that a common list
 * item requires: identity by id, and equality of the displayed content.
 */
package io.brivenia.bondapp.modules.dashboard.scenes.adapter

import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import brivenia.io.bondcommons.dataclasses.BondSchedule
import brivenia.io.bondcommons.enums.OnlineStatus

data class ScenesItem(
    val id: String,
    val name: String,
    val devicesNumber: Int,
    val groupsNumber: Int,
    val schedules: List<BondSchedule>,
    var isLoading: Boolean,
    var status: OnlineStatus,
    val playButton: RemoteButton,
    val importedFrom: String? = null
) : CommonListItem(SCENE) {

    companion object {
        /**
         * This type code is passed to CommonListItem for every scene item.
         */
        const val SCENE = 20
    }

    override fun isSameAs(other: CommonListItem): Boolean {
        // A different item type is never treated as the same scene.
        return (other as? ScenesItem)?.let {
            return this.id == it.id
        } ?: false
    }

    override fun isContentSameAs(other: CommonListItem): Boolean {
        return (other as? ScenesItem)?.let {
            // id and importedFrom are not compared, so a change in the import source alone is not
            // a content change.
            return this.name == it.name &&
                    this.devicesNumber == it.devicesNumber &&
                    this.groupsNumber == it.groupsNumber &&
                    this.schedules == it.schedules &&
                    this.isLoading == it.isLoading &&
                    this.status == it.status &&
                    this.playButton == it.playButton
        } ?: false
    }
}
