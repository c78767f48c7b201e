/*
 * Binds the brand row of the remote settings list. setup fills the branding text and logo from a
 * SettingsItem.Brand's assets profile and shows a website button only when that profile has a URL.
 * Taps are logged to analytics, and unbind clears the text, listeners and button before the holder
 * is reused.
 */
package io.brivenia.bondapp.modules.remote.settings.adapter.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemBrandBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsItem
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.brivenia.bondcommons.helpers.ImageLoader

class BrandViewHolder(val binding: ItemBrandBinding) : CommonBaseViewHolder(binding.root) {

    /**
     * Looks up the binding's static inflate(LayoutInflater, ViewGroup, Boolean) method and calls
     * it with attachToParent set to false, leaving it to the RecyclerView to attach the row.
     */
    constructor(parent: ViewGroup)
            : this(
        ItemBrandBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemBrandBinding
    )

    override fun setup(listItem: CommonListItem) {
        // An item that is not a Brand becomes null here, so the text is formatted with a null name
        // and the logo falls back to ic_bond_logo.
        val listItem = listItem as? SettingsItem.Brand
        val brandAssetsProfile = listItem?.brandAssetsProfile

        binding.brandingTextView.text = itemView.context.getString(
            R.string.branding_device_settings,
            brandAssetsProfile?.displayName
        )

        ImageLoader.loadImage(
            imageView = binding.brandImageView,
            imageLoadable = brandAssetsProfile?.images?.logo?.asImageLoadable(),
            fallbackImageResource = R.drawable.ic_bond_logo,
        )

        // A non-null url needs a non-null profile, which needs a non-null listItem, so the !!
        // below holds; with no url the button is hidden.
        brandAssetsProfile?.url?.let {
            binding.websiteButton.apply {
                setOnClickListener {
                    AnalyticsHelper.logBrandCellTapped(true)
                    listItem!!.callback.invoke()
                }
                visible()
            }
        } ?: binding.websiteButton.gone()

        // A tap on the row itself only logs false and runs no callback.
        itemView.setOnClickListener { AnalyticsHelper.logBrandCellTapped(false) }
    }

    override fun unbind() {
        binding.brandingTextView.text = null
        binding.websiteButton.setOnClickListener(null)
        binding.websiteButton.gone()
        itemView.setOnClickListener(null)
    }
}
