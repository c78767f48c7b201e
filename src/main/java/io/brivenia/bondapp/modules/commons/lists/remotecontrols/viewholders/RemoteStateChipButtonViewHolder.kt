/*
 * Shows a remote state as a chip that reads on or off, with up to two formatted values, a colored
 * frame and an icon animation. Binding stores the cell and applies its initial state map. It then
 * subscribes on the main thread to the cell's state subject. Each new map recomputes the active
 * flag through the cell's predicate and redraws the text, background and icon. Taps forward the
 * cell to the listener. Subscriptions are cleared on each rebind, so a recycled row follows only
 * its latest cell.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteStateChipButtonBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteState
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.helpers.IconHelper
import io.brivenia.bondcommons.extensions.showComposition
import io.brivenia.bondcommons.extensions.showCompositionAsync
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import kotlin.math.roundToInt

import brivenia.io.bondcommons.BondLogger

class RemoteStateChipButtonViewHolder(
    val parent: ViewGroup,
    val binding: ItemRemoteStateChipButtonBinding,
    val listener: RemoteControlsClickListener?,
) : RemoteControlViewHolder(binding.root) {
    /**
     * Holds only the current cell's state subscription; it is cleared at each bind.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * This is the pending async icon load. It is disposed before each icon change, so a slow load
     * cannot overwrite a newer icon.
     */
    private var iconDisposable: Disposable? = null
    private var isActive = false
    private var remoteState: RemoteState? = null
    private var state = hashMapOf<String, Any>()

    constructor(parent: ViewGroup, listener: RemoteControlsClickListener?) : this(
        parent,
        inflate(parent),
        listener,
    )

    override fun setup(remoteControlCell: RemoteControlCell) {
        // Cells of other types leave the row, its click handler and its subscription as they were.
        val remoteState = remoteControlCell as? RemoteState ?: return

        setRemoteState(remoteState)

        // The lambda captures this bind's cell, so a reused row reports the cell it last showed.
        binding.root.setOnClickListener {
            listener?.onStateChipButtonTapped(remoteState)
        }
    }

    /**
     * Returns color resource ids, not color values. The cell's activated color applies only while
     * active, falling back to light yellow; when inactive the background is always white.
     */
    private fun getBackgroundColor(): Int {
        if (isActive) {
            return remoteState?.activatedColor ?: R.color.light_yellow
        }

        return R.color.white
    }

    private fun getStrokeColor(): Int {
        if (isActive) {
            return remoteState?.activatedStroke ?: R.color.marigold
        }

        return R.color.blue_grey
    }

    private fun setState(value: HashMap<String, Any>) {
        state = value
        // With no cell or no predicate, the chip counts as inactive.
        isActive = remoteState?.checkIsActive?.invoke(state) ?: false
        viewStateChanged()
    }

    private fun setRemoteState(value: RemoteState?) {
        remoteState = value

        // A null initial state keeps the previous map and active flag until the subject emits.
        value?.state?.let {
            setState(it)
        }

        observeChanges()
    }

    private fun observeChanges() {
        // Drops the previous cell's subscription before subscribing to the new one.
        compositeDisposable.clear()

        remoteState?.let {
            // An error is logged and ends that subscription, and later states are no longer shown.
            val disposable = it.stateBehaviorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe({ state ->
                setState(state)
            }, { error ->
                BondLogger.logError(error)
            })

            compositeDisposable.add(disposable)
        }
    }

    private fun viewStateChanged() {
        showIcon()
        updateBackground()

        binding.firstStateTextView.setText(if (isActive) R.string.on else R.string.off)

        remoteState?.let {
            // The formatter at each index gets the state value stored under the key at the same
            // index. A missing formatter leaves the text null, and a missing key or value passes
            // null to the formatter.
            binding.secondStateTextView.text = it.formatters.getOrNull(0)?.invoke(state[it.stateKeys.getOrNull(0)])
            binding.thirdStateTextView.text = it.formatters.getOrNull(1)?.invoke(state[it.stateKeys.getOrNull(1)])
        }
    }

    private fun updateBackground() {
        val context = binding.root.context
        // The drawable is mutated first so the color change is not shared with other users of the
        // same drawable state. If the background has no gradient layer under the background id,
        // nothing changes.
        val drawable = (binding.chipLayout.background?.mutate() as? LayerDrawable)?.findDrawableByLayerId(android.R.id.background) as? GradientDrawable
        drawable?.setColor(ContextCompat.getColor(context, getBackgroundColor()))
        // The stroke is 1 dp rounded to pixels, so at density 3 it is 3 px.
        drawable?.setStroke(1.dpToPx().roundToInt(), ContextCompat.getColor(context, getStrokeColor()))
    }

    private fun showIcon() {
        iconDisposable?.dispose()
        val observableComposition = if (isActive) remoteState?.activeIconComposition else remoteState?.inactiveIconComposition

        // A cached composition for this icon name and active flag is shown at once and skips the
        // async load.
        remoteState?.iconName?.let {
            val cachedComposition = IconHelper.getCachedLottieIconComposition(it, isActive)

            if (cachedComposition != null) {
                binding.buttonAnimationView.showComposition(cachedComposition)
                return
            }
        }

        // Otherwise the cell's active or inactive observable is loaded asynchronously, and nothing
        // is shown if it is null.
        observableComposition?.let {
            iconDisposable = binding.buttonAnimationView.showCompositionAsync(it)
        }
    }

    companion object {
        private fun inflate(parent: ViewGroup) = ItemRemoteStateChipButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    }
}
