/*
 * Shows one recordable command as a list cell: a localized label over a remote-control button
 * whose look follows the command's recorded state. setup runs on each bind. It sets the label and
 * button, routes taps to the listener, and swaps the live subscription that drives colours and the
 * clear icon.
 */
package io.brivenia.bondapp.modules.commons.lists.recordableCommands.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRecordableButtonBinding
import io.brivenia.bondapp.modules.commons.lists.recordableCommands.RecordableCommandClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.extensions.localizeRc
import io.brivenia.bondcommons.pokos.RecordableCommand
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import brivenia.io.bondcommons.BondLogger

class RecordableCommandButtonViewHolder(
    val binding: ItemRecordableButtonBinding,
    val listener: RecordableCommandClickListener
) : RecyclerView.ViewHolder(binding.root) {

    constructor(
        parent: ViewGroup,
        listener: RecordableCommandClickListener
    ) : this(
        ItemRecordableButtonBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        ),
        listener
    )

    companion object {
        val WIDTH: Float = 88.dpToPx()
    }

    /**
     * Holds the single subscription for the command currently bound; replaced on every setup call.
     */
    var disposable: Disposable? = null

    fun setup(recordableCommand: RecordableCommand?) {
        // The label is the command name localized through localizeRc, or null when there is no
        // command or name, so a recycled cell shows no stale text.
        binding.actionTextView.text = if (recordableCommand != null && recordableCommand.command != null &&
            recordableCommand.command?.name != null) {
            recordableCommand.command?.name?.localizeRc(itemView.context)
        } else {
            null
        }

        // Without a command, the button is not set up again and keeps its previous content.
        if (recordableCommand != null && recordableCommand.command != null) {
            binding.remoteControlButton.setup(
                RemoteButton.fromCommand(
                    recordableCommand.command!!,
                    null
                )
            )
        }

        binding.remoteControlButton.setOnClickListener {
            if (recordableCommand != null) {
                // isRecorded is read at tap time, not bind time, so a recorded command asks to be
                // cleared and an unrecorded one asks to be recorded.
                if (recordableCommand.isRecorded)
                    listener.onClearCommandTapped(recordableCommand)
                else
                    listener.onRecordableCommandTapped(recordableCommand)
            }
        }

        // Disposing first stops a recycled holder from reacting to the command it showed before.
        disposable?.dispose()

        // Emissions move to the main thread because the handler changes views; a null command
        // leaves the field null.
        disposable = recordableCommand?.isRecordedBehavior
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    binding.remoteControlButton.state =
                        if (it) {
                            RemoteControlState.ACTIVE
                        } else {
                            RemoteControlState.INACTIVE
                        }

                    // INVISIBLE rather than GONE keeps the icon's space, so the layout does not
                    // shift when the state flips.
                    binding.clearCommandImageView.visibility = if (it) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }

                    binding.actionTextView.setTextColor(itemView.context.getColor(if (it) {
                        R.color.dark_lime_green
                    } else {
                        R.color.blue_grey
                    }))
                },
                {
                    // An error ends the subscription, so the views keep the last state shown.
                    BondLogger.logError(it)
                }
            )
    }
}
