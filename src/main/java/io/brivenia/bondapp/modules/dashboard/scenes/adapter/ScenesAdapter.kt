/*
 * Supplies scene rows to the shared list adapter. Every view type becomes a SceneViewHolder that
 * reports taps to the given listener.
 */
package io.brivenia.bondapp.modules.dashboard.scenes.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.common.CommonListAdapter
import io.brivenia.bondapp.modules.dashboard.scenes.ScenesListener

class ScenesAdapter(val listener: ScenesListener) : CommonListAdapter() {
    override fun createViewHolderOrNull(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        SceneViewHolder(parent, listener)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is SceneViewHolder) {
            // Clearing first means a recycled row drops the previous scene's texts and schedules,
            // even if setup returns early.
            holder.unbind()
            holder.setup(getItem(position))
        }
    }
}
