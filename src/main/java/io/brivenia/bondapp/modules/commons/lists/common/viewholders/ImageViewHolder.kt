/*
 * Shows a single image as a list row, filled either from a CommonListItem.ImageListItem in setup
 * or directly through bind; unbind hands null to setImageSource.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemImageBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.shared.extensions.setImageSource
import io.brivenia.bondapp.shared.pokos.ImageSource

class ImageViewHolder(
    private val binding: ItemImageBinding
) : CommonBaseViewHolder(binding.root) {

  /**
   * wrapHeight is applied once, at creation, so a holder keeps this height mode for every item it
   * later shows. Both the container and the image are switched, since changing only one would
   * leave the other at its inflated height.
   */
  constructor(parent: ViewGroup, wrapHeight: Boolean = false) : this(
      ItemImageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
  ) {
    // Let the item and its image wrap the image height.
    if (wrapHeight) {
      binding.constraintLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
      binding.imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }
  }

  /**
   * Callable directly with an ImageSource, without building a list item.
   */
  fun bind(imageSource: ImageSource) {
    binding.imageView.setImageSource(imageSource)
  }

  /**
   * Items of any other type are ignored and the previous image stays.
   */
  override fun setup(listItem: CommonListItem) {
    (listItem as? CommonListItem.ImageListItem)?.apply {
      bind(imageSource)
    }
  }

  override fun unbind() {
    binding.imageView.setImageSource(null)
  }
}
