/*
 * Binds one RemoteButton cell into a large-button row: the label shows the localized name, taps go
 * to the listener, and the label colour follows the cell's state stream. Rows are reused, so setup
 * drops the previous cell's subscription before it rebinds the text, the click handler and a new
 * subscription.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteBigButtonBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.localizeRc
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger
import io.brivenia.bondapp.shared.extensions.toBinding

class RemoteControlBigButtonViewHolder(
    val binding: ItemRemoteBigButtonBinding,
    val listener: RemoteControlsClickListener?
    ) : RemoteControlViewHolder(binding.root) {

    /**
     * Holds only the current cell's state subscription. It is cleared at each setup so a reused
     * row never recolors from an older cell.
     */
    private var compositeDisposable = CompositeDisposable()
    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?
        ): this(
        binding = parent.toBinding<ItemRemoteBigButtonBinding>(),
        listener = listener
    )
    override fun setup(remoteControlCell: RemoteControlCell) {
        compositeDisposable.clear()
        // Other cell types return after the clear. The row keeps the last bind's text and click
        // handler but has no state subscription.
        val remoteControlButton = remoteControlCell as? RemoteButton ?: return

        binding.actionTextView.text = remoteControlButton.name?.localizeRc(itemView.context)
        binding.remoteControlButton.setup(remoteControlButton)
        binding.remoteControlButton.setOnClickListener {
            listener?.onButtonTapped(remoteControlButton)
        }

        // distinctUntilChanged skips repeated states, and observeOn runs setTextColor on the main
        // thread. An error is logged and ends the subscription, so the label keeps its last
        // colour.
        compositeDisposable.add(
            remoteControlButton
                .buttonStateBehaviorSubject
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    binding.actionTextView.setTextColor(
                        itemView.context.getColor(
                            when(it) {
                                RemoteControlState.ACTIVE -> R.color.remote_control_active_text_color
                                RemoteControlState.INACTIVE -> R.color.remote_control_inactive_text_color
                                // A null state gets the inactive colour, the same as INACTIVE.
                                null -> R.color.remote_control_inactive_text_color
                            }
                        )
                    )
                },{ error ->
                    BondLogger.logError(error)
                })
        )
    }
}
