/*
 * Shows a RemoteButton cell as a chip-style button in the remote-control list and sends taps to an
 * optional listener. The secondary constructor inflates the layout itself, so callers only pass
 * the parent and the listener.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.databinding.ItemRemoteChipButtonBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell

class RemoteControlChipButtonViewHolder(
    val parent: ViewGroup,
    val binding: ItemRemoteChipButtonBinding,
    val listener: RemoteControlsClickListener?,
    cellsPerRow: Int = 1
) : RemoteControlViewHolder(binding.root) {

    /**
     * The binding is inflated before the primary constructor runs, so binding.root can go straight
     * to the base holder.
     */
    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?,
        cellsPerRow: Int = 1
    ) : this(parent, inflateBinding(parent), listener, cellsPerRow)

    companion object {
        // Inflates through the binding's generated static inflate method
        private fun inflateBinding(parent: ViewGroup): ItemRemoteChipButtonBinding =
            ItemRemoteChipButtonBinding::class.java
                .getMethod(
                    "inflate",
                    LayoutInflater::class.java,
                    ViewGroup::class.java,
                    Boolean::class.java
                )
                .invoke(null, LayoutInflater.from(parent.context), parent, false)
                // If invoke returns null or an object of another type, the safe cast gives null
                // and the elvis branch throws instead of returning.
                as? ItemRemoteChipButtonBinding
                ?: throw NullPointerException("null cannot be cast to non-null type io.brivenia.bondapp.databinding.ItemRemoteChipButtonBinding")
    }

    override fun setup(remoteControlCell: RemoteControlCell) {
        // Cells of any other type are ignored, so a recycled holder keeps its previous content and
        // click handler.
        val button = remoteControlCell as? RemoteButton ?: return
        binding.button.setup(button)
        // The click handler is set again on every bind so a recycled holder reports the newly
        // bound button. With a null listener a tap does nothing.
        binding.button.setOnClickListener { listener?.onButtonTapped(button) }
    }
}
