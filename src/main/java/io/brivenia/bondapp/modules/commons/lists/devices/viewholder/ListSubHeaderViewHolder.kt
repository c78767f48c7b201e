/*
 * Binds a sub-header row whose title comes as text already held in the cell, not as a resource.
 * The colour is black when the holder was built for a light background and white otherwise. setup
 * reports and skips any item that is not a SubHeader. unbind clears only the text; the colour is
 * rewritten on every setup.
 */
package io.brivenia.bondapp.modules.commons.lists.devices.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemListSubHeaderBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.commons.lists.devices.pokos.DashboardListCell
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.exceptions.LoggerFakeException

class ListSubHeaderViewHolder constructor(
    val parent: ViewGroup,
    val binding: ItemListSubHeaderBinding,
    val lightBackground: Boolean
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup, lightBackground: Boolean) : this(
        parent,
        // Binding is inflated reflectively through its static inflate method
        ItemListSubHeaderBinding::class.java.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        ).invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemListSubHeaderBinding,
        lightBackground
    )

    override fun setup(listItem: CommonListItem) {
        // On a wrong item type, reports the location of this method and returns, so the previous
        // title stays visible.
        val cell = (listItem as? DashboardListCell.SubHeader) ?: run {
            val element = Throwable().stackTrace[0]
            BondLogger.reportError(
                "Wrong cell type!",
                LoggerFakeException("Wrong cell type!"),
                "${element.fileName}:${element.lineNumber}"
            )
            return
        }
        binding.titleTextView.text = cell.title
        val color =
            ContextCompat.getColor(itemView.context, if (lightBackground) R.color.black else R.color.white)
        binding.titleTextView.setTextColor(color)
    }

    override fun unbind() {
        binding.titleTextView.text = null
    }
}
