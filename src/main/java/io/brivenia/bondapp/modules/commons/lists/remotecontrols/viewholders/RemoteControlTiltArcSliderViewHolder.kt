/*
 * Renders a tilt control cell as an arc slider whose button animation frame follows the slider
 * value. Setup and progress handling come from the base arc slider holder. On each setup and each
 * progress change, this holder adds 90 to the value to pick the composition frame.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup

import io.brivenia.bondapp.databinding.ItemRemoteTiltArcSliderBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonArcSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell

class RemoteControlTiltArcSliderViewHolder(val binding: ItemRemoteTiltArcSliderBinding, listener: RemoteControlsClickListener?) :
    RemoteControlBaseArcSliderViewHolder(
        binding.root,
        listener,
        0,
    ) {

    constructor(parent: ViewGroup, listener: RemoteControlsClickListener?, cellsPerRow: Int = 1) : this(
        inflate(parent),
        listener,
    ) {
        // The arc width is the screen width split evenly by cellsPerRow, so 1080 px with 2 cells
        // gives 540 px. cellsPerRow must be nonzero, because integer division by zero throws.
        binding.seekArc.layoutParams.width = parent.context.resources.displayMetrics.widthPixels / cellsPerRow
        binding.remoteControlButton.updateAnimationOnStateChange = false
    }

    override fun setup(remoteControlCell: RemoteControlCell) {
        // A cell of any other type is ignored, and base setup never runs for it.
        val remoteButtonArcSlider = remoteControlCell as? RemoteButtonArcSlider ?: return

        super.setup(remoteControlCell)

        // A slider value of 0 shows frame 90, and a value of -30 shows frame 60.
        remoteControlButton.setCompositionFrame(remoteButtonArcSlider.value + 90)
    }

    override fun onProgressChangedCallback(value: Int) {
        remoteControlButton.setCompositionFrame(value + 90)
        super.onProgressChangedCallback(value)
    }

    companion object {
        private fun inflate(parent: ViewGroup) = ItemRemoteTiltArcSliderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    }
}
