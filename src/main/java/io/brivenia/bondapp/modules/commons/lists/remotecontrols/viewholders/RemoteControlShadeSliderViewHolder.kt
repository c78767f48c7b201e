/*
 * Binds a list cell that controls a shade: open and close buttons, optional side buttons in a
 * nested list, a 0–100 seek bar and, for two-way shades, a bar whose scaled height follows the
 * reported position. setup clears earlier subscriptions and rebinds, and observeStates then feeds
 * the cell's reactive streams into the seek bar, label, button loading flags and indicator on the
 * main thread. A drag clears those subscriptions, sends the chosen value to the listener, then
 * resubscribes. The indicator moves either at once through updateCurrentPosition or by an
 * animation timed from the course times in onTargetUpdated, and both share targetValue,
 * currentValue and heightAnimator.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.view.isVisible
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ItemRemoteShadeSliderBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteShadeSlider
import io.brivenia.bondapp.shared.extensions.dpToPx
import io.brivenia.bondapp.shared.extensions.getSliderLabelRes
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.math.abs
import kotlin.math.roundToInt
import brivenia.io.bondcommons.BondLogger

class RemoteControlShadeSliderViewHolder(
    val binding: ItemRemoteShadeSliderBinding,
    val listener: RemoteControlsClickListener?,
) : RemoteControlViewHolder(binding.root) {

    /**
     * Inflates the item layout without attaching it to parent, as RecyclerView requires for view
     * holders.
     */
    constructor(
        parent: ViewGroup,
        listener: RemoteControlsClickListener?
    ) : this(ItemRemoteShadeSliderBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)

    private var minValue = 0
    private val maxValue = 100
    private val minHeight = 8.dpToPx()
    /**
     * Pixel span the indicator can grow beyond minHeight: wrapper height less padding on both
     * sides and the minimum. It is read on every use, so it follows wrapper resizes; a 400px
     * wrapper with 24px padding and an 8px minimum gives 344.
     */
    private val maxShadeHeight: Float
        get() = binding.seekBarWrapper.height - shadePadding * 2 - minHeight // Min is bigger than 0
    private val shadePadding = 24.dpToPx()

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    private val adapter = RemoteControlsAdapter(itemView.context, listener, false)

    private var heightAnimator: ValueAnimator? = null

    private var isTwoWay = false
    private var hasSetCurrentPosition = false

    /**
     * targetValue is the last value set by the stream or a drag; currentValue is where the
     * indicator stands, updated on every animation frame.
     */
    private var targetValue = minValue
    private var currentValue = minValue

    /**
     * Milliseconds for a full 0–100 travel in each direction; calculateCourseTime scales them by
     * distance.
     */
    private var upCourseTime = 10000L
    private var downCourseTime = 10000L

    private var isGoingUp = false
    private val courseTime: Long
        get() = if (isGoingUp) upCourseTime else downCourseTime

    override fun setup(remoteControlCell: RemoteControlCell) {
        // Cleared first so a recycled holder stops receiving updates from the cell it showed
        // before; a cell that is not a shade slider leaves the holder with no subscriptions.
        compositeDisposable.clear()
        if (remoteControlCell !is RemoteShadeSlider) return

        remoteControlCell.minHeight?.let {
            binding.root.minimumHeight = it
        }

        setupButtons(remoteControlCell)
        setupSlider(remoteControlCell)
    }

    private fun setupButtons(remoteShadeSlider: RemoteShadeSlider) {
        with(binding) {
            openShadeButton.setup(remoteShadeSlider.openButton)
            openShadeButton.setOnClickListener {
                listener?.onButtonTapped(remoteShadeSlider.openButton)
            }

            closeShadeButton.setup(remoteShadeSlider.closeButton)
            closeShadeButton.setOnClickListener {
                listener?.onButtonTapped(remoteShadeSlider.closeButton)
            }

            // onlySlider shows the static subtype label in place of the side-button list and the
            // live percentage text.
            val onlySlider = remoteShadeSlider.onlySlider
            recyclerView.isVisible = !onlySlider
            labelTextView.text = remoteShadeSlider.subtype.getSliderLabelRes?.let {
                itemView.context.getString(it)
            }
            labelTextView.isVisible = onlySlider
            sliderValueTextView.isVisible = !onlySlider
            // The nested adapter is attached only when side buttons exist; with null the recycler
            // keeps whatever adapter it had.
            remoteShadeSlider.sideButtons?.let {
                recyclerView.adapter = adapter
                adapter.items = it
            }
        }

    }

    private fun setupSlider(remoteShadeSlider: RemoteShadeSlider) {
        with(binding) {
            seekBar.max = maxValue

            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (seekBar == null) return

                    // Also fires for programmatic changes, but setProgress overwrites the label
                    // right after, so negative values read as unknown.
                    setLabelValue(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Dropping all subscriptions during a drag keeps incoming state from moving
                    // the thumb under the finger.
                    compositeDisposable.clear()
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBar?.progress?.let {
                        targetValue = it
                        listener?.onShadeSliderMoved(remoteShadeSlider, it)
                    }
                    // Resubscribes with skipFirst, so the first item of the slider and position
                    // streams is dropped and cannot replace the value just chosen.
                    observeStates(remoteShadeSlider, skipFirst = true)
                }
            })
            observeStates(remoteShadeSlider)
        }
    }

    private fun observeStates(remoteShadeSlider: RemoteShadeSlider, skipFirst: Boolean = false) {
        val ignore = if (skipFirst) 1L else 0L
        with(remoteShadeSlider) {
            isLoadingBehaviorSubject
                .subscribeOn(Schedulers.io())
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loading ->
                    openButton.isLoading = loading
                    closeButton.isLoading = loading
                }, {
                    BondLogger.logError(it)
                }).apply {
                    compositeDisposable.add(this)
                }

            // An item is dropped only if it repeats the previous one and also equals targetValue;
            // with target 40 a repeated 40 is dropped, but a repeated 30 passes, so the stream
            // value is pushed back after the target moved away.
            sliderState.subject
                .skip(ignore)
                .distinctUntilChanged { old, new ->
                    // Repeated values are only dropped when they equal the current target value
                    old == new && new == targetValue.toLong()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ progress ->
                    setProgress(progress.toInt())
                }, {
                    BondLogger.logError(it)
                }).apply {
                    compositeDisposable.add(this)
                }

            // The position and course-time streams are subscribed only when isTwoWay is already
            // true at this call; otherwise the indicator is hidden.
            if (isTwoWay) {
                currentPositionState.subject
                    .skip(ignore)
                    .distinctUntilChanged()
                    .filter { it != -1L } // -1 values are skipped
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ progress ->
                        val value = progress.toInt()
                        // The first position other than -1 shows the indicator and installs its
                        // resize listener; hasSetCurrentPosition is never reset, so this runs once
                        // per holder.
                        if (!hasSetCurrentPosition) {
                            hasSetCurrentPosition = true
                            setupBidirectionalShade()
                        }
                        // Reports are ignored while an animation runs, so it is not cut short by
                        // intermediate positions; values below minValue are drawn at 50.
                        if (value != currentValue && heightAnimator?.isRunning != true) {
                            val safeValue = valueOrDefault(value, value, 50)
                            updateCurrentPosition(safeValue)
                        }
                    }, {
                        BondLogger.logError(it)
                    }).apply {
                        compositeDisposable.add(this)
                    }

                upCourseTimeState
                    .subject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Stored for the next calculateCourseTime; an animation already running
                        // keeps its old duration.
                        if (it != upCourseTime) {
                            upCourseTime = it
                        }
                    }, {
                        BondLogger.logError(it)
                    }).apply {
                        compositeDisposable.add(this)
                    }

                downCourseTimeState
                    .subject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it != downCourseTime) {
                            downCourseTime = it
                        }
                    }, {
                        BondLogger.logError(it)
                    }).apply {
                        compositeDisposable.add(this)
                    }
            } else {
                binding.currentPositionView.gone()
            }
        }
    }

    private fun setupBidirectionalShade() {
        isTwoWay = true
        binding.currentPositionView.visible()
        setupAdjustableCurrentPosition()
    }

    private fun setupAdjustableCurrentPosition() {
        var expectedHeight = 0
        var pendingRunnable: Runnable? = null
        val handler = Handler(Looper.getMainLooper())

        // Rescales the indicator when the wrapper height changes, because every pixel value
        // depends on maxShadeHeight.
        binding.seekBarWrapper.addOnLayoutChangeListener { view, _, top, _, bottom, _, oldTop, _, oldBottom ->
            // Update the current position on seekbar height change
            val newHeight = bottom - top
            val oldHeight = oldBottom - oldTop
            // Changes to or from heights of 100px or less, and unchanged heights, are ignored.
            if (newHeight > 100 && oldHeight > 100 && newHeight != oldHeight && hasSetCurrentPosition) {
                expectedHeight = newHeight

                pendingRunnable?.let {
                    handler.removeCallbacks(it)
                }
                // Debounced: each change cancels the pending runnable, and after 50ms it acts only
                // if the height settled on the latest value. A running animation restarts toward
                // targetValue at the new scale; otherwise the current value is redrawn.
                val newRunnable = Runnable {
                    // Make sure that the current height still matches the expected one and did not change again in between
                    if (view.height == expectedHeight) {
                        if (heightAnimator?.isRunning == true) {
                            onTargetUpdated(targetValue)
                        } else {
                            updateCurrentPosition(currentValue)
                        }
                    }
                }

                handler.postDelayed(newRunnable, 50)
                pendingRunnable = newRunnable
            }
        }
    }

    private fun setProgress(progress: Int) {
        // Negative progress puts the thumb at 50 while the label, set after it, shows unknown;
        // targetValue keeps the raw value.
        val realProgress = valueOrDefault(progress, progress, 50)
        binding.seekBar.progress = realProgress
        setLabelValue(progress)
        targetValue = progress
        if (isTwoWay && hasSetCurrentPosition && progress != currentValue) {
            // A target below the current value counts as going up and selects upCourseTime, so a
            // move from 80 to 30 uses the up time.
            isGoingUp = progress < currentValue
            onTargetUpdated(progress)
        }
    }

    private fun setLabelValue(value: Int) {
        // Values below minValue show the unknown string instead of a percentage.
        val labelValue = if (value < minValue) {
            itemView.context.getString(R.string.unknown)
        } else {
            "$value%"
        }
        binding.sliderValueTextView.text = labelValue
    }

    private fun updateCurrentPosition(value: Int) {
        currentValue = value
        cancelAnimator()
        // With a span of 344 and minHeight 8, value 50 gives 50*344/100 + 8 = 180px and a scale of
        // 180/352, about 0.51.
        val viewHeight = calculateInPx(value)
        val layoutParams = binding.currentPositionView.layoutParams
        // The view is laid out at full range height and shown partly through scaleY, so layout
        // params are reset only when that height changed.
        if (layoutParams.height != maxShadeHeight.toInt() + minHeight.toInt()) {
            layoutParams.height = maxShadeHeight.toInt() + minHeight.toInt()
            binding.currentPositionView.layoutParams = layoutParams
        }
        // Pivot at the top, so the bar grows and shrinks from its top edge.
        binding.currentPositionView.pivotY = 0F
        binding.currentPositionView.scaleY =
            viewHeight.toFloat() / (maxShadeHeight.toInt() + minHeight.toInt())
    }

    private fun onTargetUpdated(targetValue: Int) {
        cancelAnimator()

        // Set the pivotY to the top of the view and animate the scaleY to the target
        val startHeight = binding.currentPositionView.scaleY
        val endHeight = calculateInPx(targetValue).toFloat()

        val totalHeight = maxShadeHeight.toInt() + minHeight.toInt()
        binding.currentPositionView.pivotY = 0F
        heightAnimator = ValueAnimator.ofFloat(startHeight, endHeight / totalHeight).apply {
            // Duration uses currentValue before the animation starts: from 20 to 70 with a 10000ms
            // course time gives 50*10000/100 = 5000ms.
            duration = calculateCourseTime(targetValue)
            addUpdateListener { updatedAnimation ->
                val scaleY = updatedAnimation.animatedValue as Float
                binding.currentPositionView.scaleY = scaleY
                // Each frame turns the scale back into a value, so currentValue follows the
                // visible bar and later comparisons and durations use it.
                currentValue = currentFromPx((scaleY * totalHeight).toInt())
            }
        }
        heightAnimator?.start()
    }

    /**
     * Returns fail when value is below minValue, else success; value only picks the branch.
     */
    private fun <T> valueOrDefault(value: Int, success: T, fail: T): T {
        return if (value < minValue) fail else success
    }

    /**
     * Value 0 still yields minHeight, so the bar never fully disappears; 100 yields the full span
     * plus minHeight.
     */
    private fun calculateInPx(progress: Int): Int {
        val relativePercentage = progress * maxShadeHeight / maxValue
        return relativePercentage.toInt() + minHeight.toInt()
    }

    /**
     * Inverse of calculateInPx: 180px with minHeight 8 and span 344 gives (172/344)*100 = 50.
     */
    private fun currentFromPx(newHeightInPixels: Int): Int {
        val adjustedPx = newHeightInPixels - minHeight
        return (adjustedPx / maxShadeHeight * maxValue).roundToInt()
    }

    private fun cancelAnimator() {
        // A cancelled animator leaves scaleY at its last animated value.
        if (heightAnimator?.isRunning == true) {
            heightAnimator?.cancel()
        }
    }

    private fun calculateCourseTime(progress: Int): Long {
        // The product is divided as a Long, so a one-step move with a 10000ms course time lasts
        // 100ms.
        return abs(currentValue - progress) * courseTime / maxValue
    }

}
