/*
 * A list row that only shows the item_common_loading layout; it takes no data, so setup and unbind
 * do nothing.
 */
package io.brivenia.bondapp.modules.commons.lists.common.viewholders

import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondcommons.extensions.inflate

class LoadingViewHolder(parent: ViewGroup) :
    CommonBaseViewHolder(parent.inflate(R.layout.item_common_loading, false)) {

  override fun setup(listItem: CommonListItem) {}

  override fun unbind() {}
}
