package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.ViewGroup
import android.widget.FrameLayout
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

/**
 * Hosts a view supplied by the item inside a bare FrameLayout.
 */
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

    override fun setup(listItem: CommonListItem) {
        val item = listItem as? CommonListItem.GenericItem ?: return

        val content = item.content

        // Detach from previous parent if needed
        (content.parent as? ViewGroup)?.removeView(content)

        container.removeAllViews()
        // The add is deferred until a later pass of the main message queue, not done during the
        // bind itself.
        container.post {
            container.addView(
                content,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            )
            container.requestLayout()
        }
    }

    override fun unbind() {
        container.removeAllViews()
    }
}
