/*
 * Loads a CommonListItem.Logo's imageLoadable into the logo view through ImageLoader with
 * center-crop fitting; unbind sets the drawable to null.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemCommonLogoBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.helpers.ImageLoader

class LogoViewHolder(
    val binding: ItemCommonLogoBinding
) : CommonBaseViewHolder(binding.root) {

  constructor(
      parent: ViewGroup
  ) : this(ItemCommonLogoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  override fun setup(listItem: CommonListItem) {
    (listItem as? CommonListItem.Logo)?.also {
      // With a null imageLoadable or a non-Logo item nothing is loaded, and the view keeps what
      // unbind left.
      it.imageLoadable?.also { imageLoadable ->
        ImageLoader.loadImage(binding.logoImageView, imageLoadable, null, fit = FitType.CENTER_CROP)
      }
    }
  }

  override fun unbind() {
    binding.logoImageView.setImageDrawable(null)
  }
}
