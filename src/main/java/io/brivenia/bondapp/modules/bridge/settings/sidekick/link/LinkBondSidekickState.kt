/*
 * Lists the linking screen's states: Learning carries progress text, Success carries the linked
 * SidekickShard, and the other three states carry no data.
 */
package io.brivenia.bondapp.modules.bridge.settings.sidekick.link

import brivenia.io.bondcommons.dataclasses.SidekickShard

sealed class LinkBondSidekickState {
    data class Learning(val progressText: String) : LinkBondSidekickState()
    object Canceling : LinkBondSidekickState()
    data class Success(val sidekick: SidekickShard) : LinkBondSidekickState()
    object Error : LinkBondSidekickState()
    object Canceled: LinkBondSidekickState()
}
