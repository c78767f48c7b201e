/*
 * Binds a list row for a two-thumb range slider with open and close buttons, plus two percentage
 * labels. On each bind, setup clears old subscriptions, then wires the buttons and configures the
 * slider on a 0–100 scale with step 1 and at least 10 between thumbs. It then subscribes to the
 * cell's loading and values streams. Slider changes go out to the listener, and values pushed in
 * from the cell update both the labels and the thumbs. Negative values mean unknown: the labels
 * show the unknown string, while the thumbs sit at 50.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteRangeSliderBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteRangeSlider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import brivenia.io.bondcommons.BondLogger

class RemoteControlRangeSliderViewHolder(val binding: ItemRemoteRangeSliderBinding, val listener: RemoteControlsClickListener?) : RemoteControlViewHolder(binding.root) {

    private var valueFrom = 0
    private val valueTo = 100
    private val stepSize: Int = 1
    private val minSeparation: Int = 10
    /**
     * A thumb cannot be placed at a negative position, so this midpoint stands in until a real
     * value arrives.
     */
    private val defaultValue = 50 // Value to use when a negative value is received
    /**
     * Cleared at the start of every setup so a recycled row drops the streams of the cell it
     * showed before.
     */
    private var compositeDisposable = CompositeDisposable()
    constructor(parent: ViewGroup, listener: RemoteControlsClickListener?): this(binding = ItemRemoteRangeSliderBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener = listener)

    override fun setup(remoteControlCell: RemoteControlCell) {
        compositeDisposable.clear()
        val remoteShadeSlider = remoteControlCell as? RemoteRangeSlider ?: return
        setupButtons(remoteShadeSlider)
        setupSlider(remoteShadeSlider)
    }

    private fun setupButtons(remoteShadeSlider: RemoteRangeSlider) {
        binding.openShadeButton.setup(remoteShadeSlider.openButton)
        binding.openShadeButton.setOnClickListener {
            listener?.onButtonTapped(remoteShadeSlider.openButton)
        }
        binding.closeShadeButton.setup(remoteShadeSlider.closeButton)
        binding.closeShadeButton.setOnClickListener {
            listener?.onButtonTapped(remoteShadeSlider.closeButton)
        }
    }

    private fun setupSlider(remoteShadeSlider: RemoteRangeSlider) {
        // The first lambda refreshes the labels from the slider's values, and the second forwards
        // those values to the listener together with this cell.
        binding.rangeSlider.setup(valueFrom, valueTo, stepSize, minSeparation, { values -> updateLabels(values) }, { values ->
            listener?.onRangeSliderMoved(remoteRangeSlider = remoteShadeSlider, values = values)
        })
        observeStates(remoteShadeSlider)
    }

    private fun updateLabels(values: List<Int>) {
        // Index 0 maps to the upper rail label and index 1 to the lower, so the order of values
        // decides which label each one fills. With getOrNull, extra values are ignored and missing
        // ones leave their label unchanged.
        val labels = listOf(binding.upperRailValueTextView, binding.lowerRailValueTextView)
        values.forEachIndexed { index, value ->
            labels.getOrNull(index)?.text = getLabelValue(value)
        }
    }

    private fun getLabelValue(value: Int): String {
        // a negative value is shown as unknown
        return if (value < 0) {
            itemView.context.getString(R.string.unknown)
        } else {
            "${value}%"
        }

    }

    private fun observeStates(remoteShadeSlider: RemoteRangeSlider) {
        // A single loading flag drives both buttons at once, and repeated equal flags are dropped.
        compositeDisposable.add(remoteShadeSlider.isLoadingBehaviorSubject.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe({
            remoteShadeSlider.openButton.isLoading = it
            remoteShadeSlider.closeButton.isLoading = it
        }, { BondLogger.logError(it) }))
        // Labels get the raw values so that unknowns read as unknown, while the thumbs get the
        // sanitized values. For example, [-1, 30] shows the unknown text and "30%", with the
        // thumbs at [50, 30].
        compositeDisposable.add(remoteShadeSlider.valuesBehaviorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe({
            updateLabels(it)
            updateValues(it)
        }, {
            BondLogger.logError(it)
        }))
    }

    private fun updateValues(values: List<Int>) {
        binding.rangeSlider.values = values.map {
            getSafeValue(it)
        }
    }

    /**
     * Only the thumbs use this; labels keep the negative value so they can show it as unknown.
     */
    private fun getSafeValue(value: Int) = if (value < 0) defaultValue else value
}
