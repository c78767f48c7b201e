/*
 * Binds one RemoteButton cell into a standard button row, like the big-button holder but hiding
 * the label when the cell has no name. Each setup clears the old state subscription, writes the
 * label text and visibility, and wires the tap to the listener. It then subscribes to the button's
 * state stream to recolor the label on the main thread.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteButtonBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.localizeRc
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger
import io.brivenia.bondapp.shared.extensions.toBinding

class RemoteControlButtonViewHolder(
    val binding: ItemRemoteButtonBinding,
    val listener: RemoteControlsClickListener?
    ) : RemoteControlViewHolder(binding.root) {

    /**
     * Holds just the bound cell's state subscription. The same instance is reused across binds and
     * never replaced.
     */
    private var compositeDisposable = CompositeDisposable()

    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?
        ): this(
        binding = parent.toBinding<ItemRemoteButtonBinding>(),
        listener = listener
    )

    override fun setup(remoteControlCell: RemoteControlCell) {
        compositeDisposable.clear()
        // Non-RemoteButton cells stop here with no subscription, and the previous bind's views
        // stay untouched.
        val remoteControlButton = remoteControlCell as? RemoteButton ?: return

        binding.actionTextView.text = remoteControlButton.name?.localizeRc(itemView.context)
        // Both branches are set so that a reused row that was gone() for a nameless cell shows its
        // label again for a named one.
        if (remoteControlButton.name == null) binding.actionTextView.gone()
        else binding.actionTextView.visible()
        binding.remoteControlButton.setup(remoteControlButton)
        binding.remoteControlButton.setOnClickListener {
            listener?.onButtonTapped(remoteControlButton)
        }

        // Repeated states are filtered out, and a null state takes the inactive colour. A stream
        // error is only logged, which ends colour updates for this bind.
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
