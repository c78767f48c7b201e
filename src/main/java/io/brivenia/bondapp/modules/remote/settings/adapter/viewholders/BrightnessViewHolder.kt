/*
 * Binds a brightness slider row from a SettingsItem.Brightness: setup sets the SeekBar range and
 * position, reports the final position through the item's listener, and greys out both icons when
 * the item has no value. The item also holds state, because each value the slider commits is
 * written back into it, so a later rebind restores that position. unbind removes the change
 * listener so that a recycled bar cannot report to an earlier item.
 */
package io.brivenia.bondapp.modules.remote.settings.adapter.viewholders

import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.widget.ImageViewCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemBrightnessBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsItem

class BrightnessViewHolder(val binding: ItemBrightnessBinding)
    : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup)
            : this(
        ItemBrightnessBinding::class.java
            .getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.java)
            .invoke(null, LayoutInflater.from(parent.context), parent, false) as ItemBrightnessBinding
    )

    override fun setup(listItem: CommonListItem) {
        val listItem = listItem as? SettingsItem.Brightness ?: return

        with(binding.brightnessSeekBar) {
            // SeekBar.setMin exists only from API 26 (O); on older devices the lower bound stays 0
            // whatever minValue is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                min = listItem.minValue
            }
            // The range is set before the progress so the value is clamped to this item's bounds;
            // a null value leaves the progress untouched.
            max = listItem.maxValue
            listItem.value?.let { progress = it }
        }

        binding.lowBrightnessImageView.setImageResource(listItem.lowBrightnessRes)
        binding.highBrightnessImageView.setImageResource(listItem.highBrightnessRes)

        binding.brightnessSeekBar.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {

                // Reporting only when the touch ends sends one value per drag rather than one per
                // step, and the value is stored on the item before the listener is called.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBar?.progress?.let { progress ->
                        listItem.value = progress
                        listItem.listener.onValueChanged.invoke(progress)
                    }
                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }
            })

        // A null value disables the slider and takes the grey-tint branch below.
        binding.brightnessSeekBar.isEnabled = listItem.value != null

        if (binding.brightnessSeekBar.isEnabled) {
            // Clear color filter and tint for the brightness icons
            binding.lowBrightnessImageView.clearColorFilter()
            binding.highBrightnessImageView.clearColorFilter()
            // The tint is cleared as well because a recycled holder can still carry the grey tint
            // from an earlier disabled bind.
            ImageViewCompat.setImageTintList(binding.lowBrightnessImageView, null)
            ImageViewCompat.setImageTintList(binding.highBrightnessImageView, null)
        } else {
            // Tint the brightness icons grey when slider is disabled
            val colorList = ColorStateList.valueOf(itemView.context.getColor(R.color.light_grey))
            ImageViewCompat.setImageTintList(binding.lowBrightnessImageView, colorList)
            ImageViewCompat.setImageTintList(binding.highBrightnessImageView, colorList)
        }
    }

    override fun unbind() {
        binding.brightnessSeekBar.setOnSeekBarChangeListener(null)
    }
}
