/*
 * Slider row that wires its layout's views into the base slider holder. Each overridden view
 * property points at a binding view, and the seek bar's listener forwards progress and touch
 * events to the base callbacks.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import io.brivenia.bondapp.databinding.ItemRemoteButtonSliderBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.shared.extensions.toBinding
import io.brivenia.bondapp.shared.views.RemoteControlButton

class RemoteControlButtonSliderViewHolder(
    val binding: ItemRemoteButtonSliderBinding,
    listener: RemoteControlsClickListener?
    ) : RemoteControlBaseSliderViewHolder(
    parent = binding.root,
    listener = listener
    ) {
    /**
     * The listener passes fromUser along with progress, so the base callback can tell user drags
     * apart from progress changes made in code.
     */
    override val seekView: SeekView = SeekView(
        context = itemView.context,
        view = binding.seekBar,
        seekViewListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
                ) {
                // Progress and stop events that arrive with a null SeekBar are dropped, while
                // start-tracking is forwarded without that check.
                seekBar ?: return
                onProgressChangedCallback(progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                onStartTrackingTouch()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar ?: return
                onStopTrackingTouch()
            }
        }
    )
    /**
     * These overrides hand the base class this layout's views. Each one is read from the binding
     * once, when the holder is constructed.
     */
    override val valueTextView: TextView = binding.valueTextView
    override val titleTextView: TextView = binding.titleTextView
    override val stateTextView: TextView = binding.stateTextView
    override val remoteControlButton: RemoteControlButton = binding.remoteControlButton
    override val remoteControlButtonContainer: ViewGroup = binding.remoteControlButtonContainer

    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?
        ): this(
        binding = parent.toBinding<ItemRemoteButtonSliderBinding>(),
        listener = listener
    )
}
