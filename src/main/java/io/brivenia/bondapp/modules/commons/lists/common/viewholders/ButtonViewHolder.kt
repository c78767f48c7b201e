/*
 * Binds a Button item's title, text appearance and callback to a single button row.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemCommonButtonBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem

class ButtonViewHolder(val binding: ItemCommonButtonBinding) :
  CommonBaseViewHolder(binding.root) {

  constructor(parent: ViewGroup) : this(ItemCommonButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  override fun setup(listItem: CommonListItem) {
    val button = listItem as? CommonListItem.Button
    binding.commonButton.text = button?.title
    // The style is applied only for Button items, and unbind does not reset it. A recycled view
    // keeps the last appearance until a Button item is bound again.
    button?.let { binding.commonButton.setTextAppearance(it.style) }
    binding.commonButton.setOnClickListener { button?.callback?.invoke() }
  }

  override fun unbind() {
    binding.commonButton.text = null
    binding.commonButton.setOnClickListener(null)
  }
}
