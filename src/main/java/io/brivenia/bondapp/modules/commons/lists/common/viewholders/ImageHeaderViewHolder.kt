/*
 * Shows an image header list row: setup fills a title, subtitle and image from a
 * CommonListItem.ImageHeader, and unbind empties them so a recycled view shows no stale content.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemImageHeaderBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.setImageSource

class ImageHeaderViewHolder(
    val parent: ViewGroup,
    val binding: ItemImageHeaderBinding
) : CommonBaseViewHolder(binding.root) {

  constructor(
      parent: ViewGroup
  ) : this(
      parent,
      ItemImageHeaderBinding.inflate(
          LayoutInflater.from(parent.context),
          parent,
          false
      )
  )

  override fun setup(listItem: CommonListItem) {
    // Any other item type returns early and leaves the views as they were.
    val imageHeader = listItem as? CommonListItem.ImageHeader ?: return
    binding.titleTextView.text = imageHeader.title
    binding.subtitleTextView.text = imageHeader.subtitle
    binding.imageView.setImageSource(imageHeader.imageSource)
    // The description is read back from the TextView after it is set, so accessibility announces
    // the shown title.
    itemView.contentDescription = binding.titleTextView.text
  }

  override fun unbind() {
    binding.titleTextView.text = null
    binding.subtitleTextView.text = null
    binding.imageView.setImageSource(null)
  }
}
