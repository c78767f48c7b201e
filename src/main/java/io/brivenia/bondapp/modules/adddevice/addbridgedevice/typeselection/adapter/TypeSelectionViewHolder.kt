/*
 * Binds one device-type card. It stores the type and its optional asset profile, sends card taps
 * to the listener, and shows a remote banner when the profile has one or the bundled banner
 * otherwise. It also sets the title and the accessibility text. When the holder is created, it
 * widens itself so that the cards fill the parent's row evenly.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.typeselection.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.databinding.ItemDeviceTypeBinding
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.titleResource
import io.brivenia.bondcommons.helpers.ImageLoader

import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType

class TypeSelectionViewHolder(
    val parent: ViewGroup,
    val binding: ItemDeviceTypeBinding,
    val listener: TypeSelectionClickListener
): RecyclerView.ViewHolder(binding.root){

    private var deviceAssetsProfile: DeviceAssetsProfile? = null
    private var deviceType: DeviceType = DeviceType.GENERIC

    constructor(parent: ViewGroup, listener: TypeSelectionClickListener): this(
        parent = parent,
        binding = ItemDeviceTypeBinding.inflate(LayoutInflater.from(parent.context), parent, false),
        listener = listener
    )

    fun setupView(deviceType: DeviceType, deviceAssetsProfile: DeviceAssetsProfile?) {
        this.deviceType = deviceType
        this.deviceAssetsProfile = deviceAssetsProfile
        binding.cardView.setOnClickListener {
            listener.onDeviceTypeTapped(deviceType)
        }

        // If the profile, its images or its banner is missing, the bundled banner for the type is
        // shown directly; otherwise the same resource goes to ImageLoader as its third argument.
        deviceAssetsProfile?.images?.banner?.asImageLoadable()?.let {
            ImageLoader.loadImage(binding.imageView, it, deviceType.bannerImageResource)
        } ?: binding.imageView.setImageResource(deviceType.bannerImageResource)
        binding.titleTextView.setText(deviceType.titleResource)
        // This reads the text set on the line above, so the two lines must stay in this order.
        itemView.contentDescription = binding.titleTextView.text
    }

    init {
        // Example: a 1000px parent and a 300px minimum give spanCount 3, remainingSpace 100,
        // extraWidth 33 and a width of 333; a parent narrower than the minimum gives spanCount 0,
        // so the width stays at the minimum.
        val spanCount = parent.measuredWidth / itemView.minimumWidth
        val remainingSpace = parent.measuredWidth - (itemView.minimumWidth * spanCount)
        val extraWidth = if (spanCount > 0) remainingSpace / spanCount else 0
        itemView.layoutParams.width = itemView.minimumWidth + extraWidth
    }
}
