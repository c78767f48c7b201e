/*
 * States the link screen renders: Learning carries progress text, Success a possibly null sidekick
 * address, and Cancelling, Error and Canceled carry no data.
 */
package io.brivenia.bondapp.modules.remote.settings.sidekick.link

import brivenia.io.bondcommons.dataclasses.SidekickAddress

internal sealed class LinkSidekickDeviceState {
    data class Learning(val progressText: String) : LinkSidekickDeviceState()
    object Cancelling : LinkSidekickDeviceState()
    data class Success(val sidekick: SidekickAddress?) : LinkSidekickDeviceState()
    object Error : LinkSidekickDeviceState()
    object Canceled : LinkSidekickDeviceState()
}
