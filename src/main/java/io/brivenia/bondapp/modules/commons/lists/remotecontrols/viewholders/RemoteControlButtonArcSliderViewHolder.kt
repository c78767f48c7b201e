/*
 * Arc-slider row that sets its parent view's height from the cell's matchParentHeight flag, then
 * hands the cell to the base arc-slider setup.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.ViewGroup
import android.widget.RelativeLayout
import io.brivenia.bondapp.databinding.ItemRemoteButtonArcSliderBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonArcSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.extensions.toBinding

class RemoteControlButtonArcSliderViewHolder(
    val binding: ItemRemoteButtonArcSliderBinding,
    listener: RemoteControlsClickListener?
    ) : RemoteControlBaseArcSliderViewHolder(
    parent = binding.root,
    listener = listener
    ) {

    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?
        ): this(
        binding = parent.toBinding<ItemRemoteButtonArcSliderBinding>(),
        listener = listener
    )

    override fun setup(remoteControlCell: RemoteControlCell) {
        // Safe cast: any other cell type gives null, which skips the height step but still reaches
        // super.setup.
        val remoteControlArcSlider = remoteControlCell as? RemoteButtonArcSlider

        // true means MATCH_PARENT and false means WRAP_CONTENT. A null flag leaves the row's
        // current height, so a reused row can keep a previous cell's height.
        remoteControlArcSlider?.matchParentHeight?.let {
            binding.parentView.layoutParams.height =
                if (it) RelativeLayout.LayoutParams.MATCH_PARENT else RelativeLayout.LayoutParams.WRAP_CONTENT
        }

        super.setup(remoteControlCell)
    }
}
