/*
 * Binds an arc-shaped slider row. It finds the SeekArc, the value and state labels and the button
 * in the item view. It exposes them through the base slider holder's abstract properties. SeekArc
 * touch callbacks are wrapped in a SeekView and passed to the base class's start, progress and
 * stop handlers. The seekArc property is set before the init block runs, so the listener setup can
 * use it.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.ViewGroup
import android.widget.TextView

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.shared.views.RemoteControlButton
import io.brivenia.bondapp.shared.views.SeekArc

open class RemoteControlBaseArcSliderViewHolder(
    parent: ViewGroup,
    listener: RemoteControlsClickListener?,
    seekBarOffset: Int = 6
) : RemoteControlBaseSliderViewHolder(parent, listener, seekBarOffset) {

    final override val seekView: SeekView
    final override val valueTextView: TextView
    final override val stateTextView: TextView?
    final override val remoteControlButton: RemoteControlButton

    private val seekArc: SeekArc = itemView.findViewById(R.id.seekArc)

    init {
        seekView = SeekView(itemView.context, view = seekArc, seekViewListener = object: SeekArc.OnSeekArcChangeListener {
                override fun onStartTrackingTouch(p0: SeekArc?) { this@RemoteControlBaseArcSliderViewHolder.onStartTrackingTouch() }
                // Progress and stop events with a null arc are dropped, while start events are
                // always passed on.
                override fun onProgressChanged(p0: SeekArc?, p1: Int, p2: Boolean) { if (p0 == null) return
                    this@RemoteControlBaseArcSliderViewHolder.onProgressChangedCallback(p1, p2) }
                override fun onStopTrackingTouch(p0: SeekArc?) { if (p0 == null) return
                    this@RemoteControlBaseArcSliderViewHolder.onStopTrackingTouch() }

            })
            valueTextView = itemView.findViewById<TextView>(R.id.valueTextView)
            stateTextView = itemView.findViewById<TextView?>(R.id.stateTextView)
            remoteControlButton = itemView.findViewById<RemoteControlButton>(R.id.remoteControlButton)
    }
}
