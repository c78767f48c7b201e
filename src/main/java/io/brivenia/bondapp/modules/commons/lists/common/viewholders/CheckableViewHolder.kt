/*
 * Binds a Checkable item to a row with a title, an optional subtitle and image, and a checkbox.
 * Disabled items are greyed out and their taps are ignored.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemCheckableBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class CheckableViewHolder(val binding: ItemCheckableBinding) : CommonBaseViewHolder(binding.root) {
  constructor(parent: ViewGroup) : this(ItemCheckableBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  override fun setup(listItem: CommonListItem) {
    val checkable = (listItem as? CommonListItem.Checkable)

    binding.titleTextView.text = checkable?.title
    // The description copies the title as just set, so it is null for a non-Checkable item.
    itemView.contentDescription = binding.titleTextView.text
    binding.subtitleTextView.text = checkable?.subtitle
    binding.subtitleTextView.visibility = if (checkable?.subtitle != null) View.VISIBLE else View.GONE

    if (checkable?.imageSource != null) {
      binding.imageView.setImageSource(checkable.imageSource!!)
      binding.imageView.visible()
    } else {
      binding.imageView.gone()
    }

    // Non-Checkable items count as disabled and unchecked.
    val isEnabled = checkable?.isEnabled == true
    itemView.setOnClickListener {
      if (isEnabled) checkable?.clickListener?.invoke()
    }
    binding.checkbox.isChecked = (checkable?.isChecked == true)
    binding.checkbox.isEnabled = isEnabled
    // This must follow setOnClickListener, which makes the view clickable. The listener also
    // checks isEnabled itself.
    itemView.isClickable = isEnabled
    binding.rootView.alpha = if (isEnabled) 1.0f else 0.4f
  }

  /**
   * Restores the enabled, unchecked and fully opaque defaults, so a recycled row starts from the
   * enabled state.
   */
  override fun unbind() {
    binding.titleTextView.text = null
    binding.subtitleTextView.text = null
    binding.checkbox.isChecked = false
    binding.checkbox.isEnabled = true
    itemView.isClickable = true
    binding.rootView.alpha = 1.0f
    itemView.setOnClickListener(null)
  }
}
