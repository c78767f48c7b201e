/*
 * Binds a list row for a start/stop momentary button and keeps its label in step with the button's
 * live state. On each bind, setup drops the previous cell's subscriptions, shows the cell's
 * localized name, and wires taps to the listener's start or stop callback. It then subscribes to
 * the cell's state subject, which switches the label between "Stop" in the active color and the
 * name in the inactive color.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteMomentaryButtonBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteMomentaryButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.localizeRc
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger

class RemoteControlMomentaryButtonViewHolder(val binding: ItemRemoteMomentaryButtonBinding, val listener: RemoteControlsClickListener?): RemoteControlViewHolder(binding.root) {

    /**
     * Holds this holder's subscriptions; setup must clear it before each rebind, or a recycled row
     * would keep reacting to an earlier cell's state stream.
     */
    private var compositeDisposable = CompositeDisposable()

    constructor(parent: ViewGroup, listener: RemoteControlsClickListener?): this(binding = ItemRemoteMomentaryButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener = listener)

    override fun setup(remoteControlCell: RemoteControlCell) {
        // The clear comes before the type check, so even a cell of the wrong type leaves no old
        // subscription alive.
        compositeDisposable.clear()
        val remoteRemoteMomentaryButton = remoteControlCell as? RemoteMomentaryButton ?: return
        binding.actionTextView.text = remoteRemoteMomentaryButton.name?.localizeRc(context = itemView.context)
        binding.remoteMomentaryButton.setup(remoteRemoteMomentaryButton)
        // The state is read when the tap happens, not when the row is bound, so the same listener
        // sends stop while ACTIVE and start while INACTIVE.
        binding.remoteMomentaryButton.setOnClickListener {
            when(remoteRemoteMomentaryButton.buttonState) {
                RemoteControlState.ACTIVE -> {
                    listener?.onMomentaryButtonStopTapped(remoteRemoteMomentaryButton)
                }
                RemoteControlState.INACTIVE -> {
                    listener?.onMomentaryButtonStartTapped(remoteRemoteMomentaryButton)
                }
            }
        }
        // A BehaviorSubject replays its latest value to a new subscriber, so the label is
        // corrected to the current state right after binding. distinctUntilChanged skips repeats,
        // and UI changes are posted to the main thread.
        compositeDisposable.add(remoteRemoteMomentaryButton.buttonStateBehaviorSubject.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe({
            when(it) {
                RemoteControlState.ACTIVE -> {
                    binding.actionTextView.text = "Stop"
                    binding.actionTextView.setTextColor(itemView.context.getColor(R.color.remote_control_active_text_color))
                }
                RemoteControlState.INACTIVE -> {
                    binding.actionTextView.text = remoteRemoteMomentaryButton.name?.localizeRc(context = itemView.context)
                    binding.actionTextView.setTextColor(itemView.context.getColor(R.color.remote_control_inactive_text_color))
                }
            }
        }) {
            // Errors in the state stream are logged only, and the row keeps whatever text and
            // color it last showed.
            BondLogger.logError(it)
        })
    }

}
