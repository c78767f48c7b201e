/*
 * Binds a settings list row with a seek bar to a SettingsItem.Bluelight. setup copies the item's
 * value into the seek bar and attaches a listener that writes the final position back to the item
 * and reports it. It then enables the row, or greys it out, depending on whether a value exists.
 * unbind detaches the listener, so setup and unbind pair up as the row is recycled.
 */
package io.brivenia.bondapp.modules.remote.settings.adapter.viewholders

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.widget.ImageViewCompat
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemBluelightBinding
import io.brivenia.bondapp.modules.commons.lists.common.CommonListItem
import io.brivenia.bondapp.modules.commons.lists.common.viewholders.CommonBaseViewHolder
import io.brivenia.bondapp.modules.remote.settings.adapter.SettingsItem

class BluelightViewHolder(
    val binding: ItemBluelightBinding
) : CommonBaseViewHolder(binding.root) {

    constructor(parent: ViewGroup) : this(inflate(parent))

    companion object {
        // Inflates the binding through its static inflate(LayoutInflater, ViewGroup, boolean) method
        private fun inflate(parent: ViewGroup): ItemBluelightBinding {
            val method = ItemBluelightBinding::class.java.getMethod(
                "inflate",
                LayoutInflater::class.java,
                ViewGroup::class.java,
                Boolean::class.java
            )
            return method.invoke(null, LayoutInflater.from(parent.context), parent, false)
                    as ItemBluelightBinding
        }
    }

    override fun setup(listItem: CommonListItem) {
        // Any other item type gives null here, which leaves the progress as it was and the row
        // disabled.
        val bluelight = listItem as? SettingsItem.Bluelight
        bluelight?.value?.let { binding.bluelightSeekBar.progress = it }
        binding.bluelightSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Only the position at release is stored and reported, so one drag produces one
                // onValueChanged call instead of one per progress step.
                seekBar?.progress?.let {
                    bluelight?.value = it
                    bluelight?.listener?.onValueChanged?.invoke(it)
                }
            }
        })
        // For example, a value of 40 enables the text and seek bar and clears the image's color
        // filter. A null value, or an item that is not Bluelight, disables both and tints the
        // image light_grey.
        val isEnabled = bluelight?.value != null
        binding.bluelightTextView.isEnabled = isEnabled
        binding.bluelightSeekBar.isEnabled = isEnabled
        if (isEnabled) binding.bluelightImageView.clearColorFilter()
        else ImageViewCompat.setImageTintList(binding.bluelightImageView, ColorStateList.valueOf(itemView.context.getColor(R.color.light_grey)))
    }

    override fun unbind() {
        binding.bluelightSeekBar.setOnSeekBarChangeListener(null)
    }
}
