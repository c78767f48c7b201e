/*
 * Callbacks through which ScenesAdapter reports scene taps and play-button taps.
 */
package io.brivenia.bondapp.modules.dashboard.scenes

import io.brivenia.bondapp.modules.dashboard.scenes.adapter.ScenesItem

interface ScenesListener {
    fun onSceneTapped(scene: ScenesItem)
    fun onPlaySceneTapped(scene: ScenesItem)
}
