/*
 * Binds a section header row. It resolves the cell's title string resource and colours it black on
 * a light background or white otherwise. setup ignores any item that is not a ListHeader after
 * reporting it. unbind only clears the text, so the colour remains until the next setup sets it.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemListHeaderBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class ListHeaderViewHolder constructor(
    val parent: ViewGroup,
    val binding: ItemListHeaderBinding,
    val lightBackground: Boolean
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup, lightBackground: Boolean) : this(
        parent,
        // Binding is inflated reflectively through its static inflate method
        ItemListHeaderBinding::class.java.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        ).invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemListHeaderBinding,
        lightBackground
    )

    override fun setup(listItem: CommonListItem) {
        // On a wrong item type, reports the location of this method and returns without touching
        // the title.
        val cell = (listItem as? DashboardListCell.ListHeader) ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Wrong cell type!",
                LoggerFakeException("Wrong cell type!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        // The resource id is resolved through the item view's context.
        binding.titleTextView.setText(itemView.context.getString(cell.titleResource))
        val color =
            ContextCompat.getColor(itemView.context, if (lightBackground) R.color.black else R.color.white)
        binding.titleTextView.setTextColor(color)
    }

    override fun unbind() {
        binding.titleTextView.text = null
    }
}
