/*
 * Shows a fixed beta tag layout. Setup and unbind do nothing because the row carries no per-item
 * data.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondcommons.extensions.inflate

class BetaTagViewHolder(parent: ViewGroup) :
  CommonBaseViewHolder(parent.inflate(R.layout.item_beta_tag, false)) {

  override fun setup(listItem: CommonListItem) {
  }

  override fun unbind() {
  }
}
