package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

/**
 * Base class for all the view holders to be used in CommonList
 */
abstract class CommonBaseViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Implementations blank out or skip items of the wrong subtype. unbind resets views and
     * listeners before the holder is reused.
     */
    abstract fun setup(listItem: CommonListItem)
    abstract fun unbind()
}
