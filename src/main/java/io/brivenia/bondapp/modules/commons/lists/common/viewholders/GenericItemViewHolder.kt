/*
 * Hosts an arbitrary view supplied by the item inside a full-width FrameLayout. setup detaches
 * that view from any former parent and schedules its addition with post. pendingAdd remembers the
 * scheduled Runnable so that a rebind or unbind can cancel it.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.ViewGroup
import android.widget.FrameLayout
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class GenericItemViewHolder(
    private val container: FrameLayout,
) : CommonBaseViewHolder(container) {

    constructor(parent: ViewGroup) : this(
        FrameLayout(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        },
    )

    private var pendingAdd: Runnable? = null

    override fun setup(listItem: CommonListItem) {
        val item = listItem as? CommonListItem.GenericItem ?: return

        val content = item.content

        // Detach from previous parent if needed
        (content.parent as? ViewGroup)?.removeView(content)

        // Cancelling the earlier post stops a previous item's content from being added after this
        // bind.
        pendingAdd?.let { container.removeCallbacks(it) }
        container.removeAllViews()
        val add = Runnable {
            pendingAdd = null
            container.addView(
                content,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            )
            container.requestLayout()
        }
        pendingAdd = add
        container.post(add)
    }

    override fun unbind() {
        pendingAdd?.let { container.removeCallbacks(it) }
        pendingAdd = null
        container.removeAllViews()
    }
}
