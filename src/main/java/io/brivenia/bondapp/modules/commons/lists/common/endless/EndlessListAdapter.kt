/*
 * Shows sectioned list items in a RecyclerView and asks a listener for more items when binding
 * nears the end. Assigning sectionedItems puts a beta section first when showBetaTag is set. It
 * then submits the flattened list after the attached RecyclerView's animations end, and submits
 * nothing while no RecyclerView is attached. isFetchingNextPage adds or drops a trailing loading
 * section through that setter. isLoading is set on each request and must be cleared by the caller.
 */
package io.brivenia.bondapp.modules.commons.lists.common.endless

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.common.CommonList
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.InfoViewHolder
import io.brivenia.bondapp.shared.extensions.runAfterAllAnimations

open class EndlessListAdapter(private val endlessListListener: EndlessListListener?) :
  ListAdapter<CommonListItem, RecyclerView.ViewHolder>(CommonListItem.DIFF_CALLBACK), CommonList {

  var recyclerView: RecyclerView? = null
  private val loadMoreOffset = 15
  override var sectionedItems: List<List<CommonListItem>> = listOf()
    set(value) {
      val newList = arrayListOf<List<CommonListItem>>()
      if (showBetaTag) newList.add(listOf(CommonListItem.Beta()))
      newList.addAll(value)
      field = newList

      // The block reads sectionedItems when it runs, not when it is queued, so each queued block
      // submits the latest assigned value.
      recyclerView?.runAfterAllAnimations {
        submitList(sectionedItems.flatten())
      }
    }
  var isFetchingNextPage: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      // Beta sections are stripped because assigning sectionedItems adds one back when showBetaTag
      // is set. Turning the flag off drops sections made only of Loading items, and drops empty
      // sections as well.
      val withoutBeta = sectionedItems.filter { section -> section.none { it is CommonListItem.Beta } }
      sectionedItems = when {
        value -> withoutBeta + listOf(listOf(CommonListItem.Loading()))
        else -> withoutBeta.filter { section -> section.any { it !is CommonListItem.Loading } }
      }
    }

  var isLoading: Boolean = false
  var showBetaTag: Boolean = false

  /**
   * Subtracts section sizes until the count goes negative. With sizes [3, 2], position 4 leaves 1
   * and then -1, so section 1 is returned. A position past the end gives an empty list.
   */
  override fun sectionFromItemInPosition(position: Int): List<CommonListItem> {
    if (position == 0) return sectionedItems.firstOrNull().orEmpty()
    var remaining = position
    var sectionIndex = -1
    while (remaining >= 0) {
      sectionIndex += 1
      val section = sectionedItems.getOrNull(sectionIndex)
      if (section != null) {
        remaining -= section.size
      } else {
        remaining = -1
      }
    }
    return sectionedItems.getOrNull(sectionIndex).orEmpty()
  }

  override fun itemInPosition(position: Int): CommonListItem? = sectionedItems.flatten().getOrNull(position)

  open fun createViewHolderOrNull(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
    return CommonListItem.getViewHolder(parent, viewType)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
    createViewHolderOrNull(parent, viewType) ?: InfoViewHolder(parent)

  override fun getItemViewType(position: Int): Int = currentList.getOrNull(position)?.viewType ?: 0

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is CommonBaseViewHolder) {
      holder.setup(getItem(position))
    }
    // With 40 items, binding position 25 or later asks for more items. Beta and Loading rows count
    // toward the size.
    if (!isLoading && sectionedItems.isNotEmpty() && position >= sectionedItems.flatten().size - loadMoreOffset) {
      isLoading = true
      endlessListListener?.loadNextItems()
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
}
