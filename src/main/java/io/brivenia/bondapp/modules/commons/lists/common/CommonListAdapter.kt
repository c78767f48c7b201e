/*
 * Shows a sectioned list of CommonListItem values in a RecyclerView. It keeps the sections for
 * lookups and hands a flattened copy to the adapter as its list. Assigning sectionedItems submits
 * the flattened list once the attached RecyclerView's animations finish, and position lookups walk
 * the sections. View holders come from CommonListItem by view type, with InfoViewHolder as the
 * fallback, and only CommonBaseViewHolder instances are bound and unbound.
 */
package io.brivenia.bondapp.modules.commons.lists.common

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.InfoViewHolder
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations

open class CommonListAdapter : ListAdapter<CommonListItem, RecyclerView.ViewHolder>(
    CommonListItem.DIFF_CALLBACK
), CommonList {
    var recyclerView: RecyclerView? = null
    override var sectionedItems: List<List<CommonListItem>> = emptyList()
        set(value) {
            field = value
            // Flattening happens inside the callback, so the latest sections are the ones
            // submitted. When no RecyclerView is attached, nothing is submitted.
            recyclerView?.runAfterAllAnimations {
                submitList(sectionedItems.flatten())
            }
        }

    override fun sectionFromItemInPosition(position: Int): List<CommonListItem> = when {
        position == 0 -> sectionedItems.firstOrNull() ?: emptyList()
        else -> {
            // Section containing this position
            var remainder = position
            var section: Int = -1
            while (remainder >= 0) {
                section++
                val numOfItems = sectionedItems.getOrNull(section)?.size
                if (numOfItems != null) {
                    remainder -= numOfItems
                } else {
                    remainder = -1
                }
            }
            sectionedItems.getOrNull(section) ?: emptyList()
        }
    }

    override fun itemInPosition(position: Int): CommonListItem? {
        // This reads sectionedItems, which can be ahead of currentList until the deferred submit
        // runs.
        return sectionedItems.flatten().getOrNull(position)
    }

    open fun createViewHolderOrNull(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return CommonListItem.getViewHolder(parent, viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):  RecyclerView.ViewHolder {
        return createViewHolderOrNull(parent, viewType) ?: InfoViewHolder(parent)
    }

    override fun getItemViewType(position: Int): Int {
        return currentList.getOrNull(position)?.viewType ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommonBaseViewHolder) {
            (holder as? CommonBaseViewHolder)?.setup(getItem(position))
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? CommonBaseViewHolder)?.unbind()
        super.onViewRecycled(holder)
    }
}
