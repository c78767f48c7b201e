/*
 * Binds a RemoteButtonSlider cell to a seek view, translating between seek progress (an offset
 * start plus 100 usable units) and the device's minValue..maxValue range, snapped to sliderStep.
 * setup clears old subscriptions, binds the title, colors, visibility and optional button, resets
 * the seek range and then subscribes to the cell's state and value subjects. While the user drags,
 * onStartTrackingTouch drops those subscriptions so remote updates can't move the thumb.
 * onStopTrackingTouch reports the chosen value to the listener and subscribes again, skipping each
 * subject's replayed value.
 */
package io.brivenia.bondapp.modules.commons.lists.remotecontrols.viewholders

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.brivenia.bondapp.R
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButtonSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteControlCell
import io.brivenia.bondapp.shared.enums.ColorStates
import io.brivenia.bondapp.shared.enums.RemoteControlState
import io.brivenia.bondapp.shared.helpers.ColorStateHelper
import io.brivenia.bondapp.shared.views.RemoteControlButton
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlin.math.roundToInt

import brivenia.io.bondcommons.BondLogger

abstract class RemoteControlBaseSliderViewHolder(
  parent: ViewGroup,
  val listener: RemoteControlsClickListener?,
  private val seekBarOffset: Int = 6
) : RemoteControlViewHolder(parent) {
  //region Properties

  abstract val valueTextView: TextView
  open val stateTextView: TextView? = null
  open val titleTextView: TextView? = null
  open val remoteControlButton: RemoteControlButton? = null
  open val remoteControlButtonContainer: ViewGroup? = null
  /**
   * Holds the state and value subscriptions; it is cleared on every setup and at drag start so old
   * or concurrent emissions don't touch this row.
   */
  private val compositeDisposable = CompositeDisposable()
  /**
   * Set only by setup; the drag callbacks and conversions throw if they run before a slider cell
   * has been bound.
   */
  private lateinit var remoteButtonSlider: RemoteButtonSlider

  //endregion

  //region Main functions

  override fun setup(remoteControlCell: RemoteControlCell) {
    compositeDisposable.clear()

    // Cells that aren't sliders return here after the clear, with nothing bound and no
    // subscriptions.
    val remoteButtonSlider = remoteControlCell as? RemoteButtonSlider ?: return
    this.remoteButtonSlider = remoteButtonSlider

    titleTextView?.apply {
      visibility = if (remoteButtonSlider.shouldShowTitle) View.VISIBLE else View.GONE
      text = remoteButtonSlider.title
    }

    setupColors(remoteButtonSlider)

    // INVISIBLE rather than GONE keeps the slider's layout space when sliding is disabled.
    val seekbarVisibility = if (remoteControlCell.sliderEnabled) View.VISIBLE else View.INVISIBLE
    seekView.seekViewVisibility = seekbarVisibility
    valueTextView.visibility = seekbarVisibility

    // The let yields the Unit from setOnClickListener, so the result is null when the cell has no
    // remote button or no remoteControlButton view exists.
    val hasRemoteButton = remoteButtonSlider.remoteButton?.let { remoteButton ->
      remoteControlButtonContainer?.visible()
      remoteControlButton?.setup(remoteButton)
      remoteControlButton?.setOnClickListener { listener?.onButtonTapped(remoteButton) }
    }

    if (hasRemoteButton == null) {
      remoteControlButtonContainer?.gone()
    }

    // With the default offset of 6, max is 106: progress 0..5 lies below the minimum and 6..106
    // spans the device range.
    seekView.max = seekBarOffset + 100
    seekView.progress = seekBarOffset

    seekView.setSeekViewListener()

    observeValues()
  }

  open fun setupColors(remoteButtonSlider: RemoteButtonSlider) {
    val activateColor = ContextCompat.getColor(itemView.context, remoteButtonSlider.activatedColorResource)
    val deactivateColor = ContextCompat.getColor(itemView.context, R.color.light_blue_grey)
    val colorStateList = ColorStateHelper
      .colorStateListFrom(
        listOf(ColorStates.ACTIVATED, ColorStates.DEACTIVATED),
        listOf(activateColor, deactivateColor)
      )
    seekView.thumbTintList = colorStateList
    seekView.progressTintList = colorStateList
  }

  abstract val seekView: SeekView
  //endregion

  fun onProgressChangedCallback(progress: Int, fromUser: Boolean) {
    // Progress below the offset is pushed back to the offset, so the thumb never rests in the
    // reserved start.
    if (progress < seekBarOffset) {
      // disallow slider thumb to be placed outside range
      seekView.progress = seekBarOffset
      return
    }

    val deviceValue = seekbarValueToDeviceValue(progress)
    onProgressChangedCallback(deviceValue)

    // Converting back moves the thumb to the snapped step, e.g. min 0, max 10, progress 58 gives
    // device 5 and thumb 56.
    val seekBarValue = deviceValueToSeekbarValue(deviceValue)
    seekView.progress = seekBarValue

    setLabelValue(deviceValue)
  }

  open fun onProgressChangedCallback(safeValue: Int) {}

  fun onStartTrackingTouch() {
    compositeDisposable.clear()
  }

  /**
   * Triggered when finger is lifted in touch event
   */
  fun onStopTrackingTouch() {
    val seekbarProgress = seekView.progress
    val deviceValue = seekbarValueToDeviceValue(seekbarProgress)

    valueTextView.text = remoteButtonSlider.valueLabelFormatter?.invoke(deviceValue)
      ?: deviceValue.toString()

    // notify listener of the selected value
    listener?.onSliderMoved(remoteButtonSlider, deviceValue)

    // BehaviorSubjects replay their latest item to new subscribers; skipping it stops the pre-drag
    // value from snapping the thumb back.
    observeValues(true)
  }

  private fun observeValues(skipFirst: Boolean = false) {
    // State
    run {
      remoteButtonSlider.buttonStateBehaviorSubject
        .skip(if (skipFirst) 1 else 0)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          {
            when (it) {
              RemoteControlState.ACTIVE -> {
                seekView.isViewActivated = true
                stateTextView?.text = remoteButtonSlider.buttonActiveLabelResource?.let {
                  itemView.context.getText(
                    it
                  )
                }
              }
              RemoteControlState.INACTIVE -> {
                seekView.isViewActivated = false
                stateTextView?.text = remoteButtonSlider.buttonInactiveLabelResource?.let {
                  itemView.context.getText(
                    it
                  )
                }
              }
            }
          },
          { BondLogger.logError(it) }
        )
        .also { compositeDisposable.add(it) }
    }

    // Value
    remoteButtonSlider.valueBehaviorSubject
      .skip(if (skipFirst) 1 else 0)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        {
          // The seek listener is removed around the programmatic progress change so the update
          // isn't handled as a user drag, then reattached.
          seekView.clearSeekViewListener()
          onValueChanged(it)
          // getSafeValue is applied before the conversion so the thumb is placed from the cell's
          // safe value.
          seekView.progress = deviceValueToSeekbarValue(remoteButtonSlider.getSafeValue(it))
          setLabelValue(it)
          seekView.setSeekViewListener()
        },
        { BondLogger.logError(it) }
      )
      .also { compositeDisposable.add(it) }
  }

  open fun onValueChanged(value: Int) {}

  private fun setLabelValue(value: Int) {
    valueTextView.text = remoteButtonSlider.getSafeLabel(value, itemView.context)
  }

  private fun seekbarValueToDeviceValue(seekbarProgress: Int): Int {
    //
    // seekbarProgress - represents the progress value on the seekbar
    // * deviceValue - represents the value send to the device
    //

    val sValue = seekbarProgress - seekBarOffset
    // sMax excludes the offset; with max 106 and offset 6 it is 100.
    val sMax = seekView.max - seekBarOffset

    val valueDelta = remoteButtonSlider.maxValue - remoteButtonSlider.minValue
    val ratio = valueDelta.toFloat() / sMax
    // Example: min 0, max 10, progress 56 gives sValue 50, ratio 0.1 and device value 5.
    val deviceValue = (ratio * sValue).roundToInt() + remoteButtonSlider.minValue

    // snap to the slider step
    return deviceValue / remoteButtonSlider.sliderStep * remoteButtonSlider.sliderStep
  }

  private fun deviceValueToSeekbarValue(deviceValue: Int): Int {
    val safeDeviceValue = remoteButtonSlider.getSafeValue(deviceValue)
    val sMax = seekView.max - seekBarOffset
    val valueDelta = remoteButtonSlider.maxValue - remoteButtonSlider.minValue
    val ratio = sMax.toFloat() / valueDelta
    // Inverse of the forward mapping: device 5 with min 0, max 10 gives ratio 10 and progress 50 +
    // 6 = 56.
    return (ratio * (safeDeviceValue - remoteButtonSlider.minValue)).roundToInt() + seekBarOffset
  }
}
