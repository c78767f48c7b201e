/*
 * Binds a row with a title, a selection check mark and an action button, each of the last two with
 * its own callback. The button's onActionClicked runs regardless of the enabled flag, while the
 * row's clickListener runs only when isEnabled is true. unbind removes both listeners and clears
 * the title and check mark.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemSelectableWithActionBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondcommons.extensions.invisible

class SelectableWithActionViewHolder(
        val binding: ItemSelectableWithActionBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) :
            this(ItemSelectableWithActionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun setup(listItem: CommonListItem) {

        val action = listItem as? CommonListItem.SelectableWithAction

        itemView.contentDescription = action?.title

        binding.titleTextView.text = action?.title

        binding.checkMark.visibility = if (action?.isSelected == true) View.VISIBLE else View.INVISIBLE

        binding.actionButton.text = action?.actionTitle
        // The button has no enabled check, so it stays active even on a row dimmed as disabled.
        binding.actionButton.setOnClickListener {

            action?.onActionClicked?.invoke()
        }

        val isItemEnabled = action?.isEnabled == true

        itemView.setOnClickListener {

            if (isItemEnabled) {

                action?.clickListener?.invoke()
            }
        }

        // This comes after setOnClickListener, which would otherwise leave the row clickable.
        itemView.isClickable = isItemEnabled
        binding.rootView.alpha = if (isItemEnabled) 1f else 0.4f
    }

    override fun unbind() {

        binding.titleTextView.text = null
        binding.checkMark.invisible()
        binding.actionButton.setOnClickListener(null)
        itemView.setOnClickListener(null)
    }
}
