/*
 * Builds the app's dialogs as extension functions on AlertDialog.Builder, plus two helpers that
 * act on an AlertDialog after it exists. Most builders make a content view, either in code or from
 * a view binding, and install it with setView. They then connect buttons to caller callbacks and
 * return the same builder so the caller can chain, create and show it. validatedInputField returns
 * a created dialog instead, and buildLightCommandsDialog returns null when it cannot build. Button
 * lambdas often read a lateinit local that is assigned while the view is built, before any click
 * can happen. The timer viewer and the light commands dialog hold Rx subscriptions that are
 * disposed when the dialog is dismissed.
 */
package io.brivenia.bondapp.shared.extensions

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.TimePicker

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.get

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ColorPickerDialogBinding
import io.brivenia.bondapp.databinding.DialogBusinessCardConfirmationBinding
import io.brivenia.bondapp.databinding.DialogBusinessCardQrCodeBinding
import io.brivenia.bondapp.databinding.DialogRecyclerViewBinding
import io.brivenia.bondapp.databinding.DurationPickerDialogBinding
import io.brivenia.bondapp.databinding.NumberPickerDialogBinding
import io.brivenia.bondapp.databinding.TimePickerDialogBinding
import io.brivenia.bondapp.databinding.TimerPickerDialogBinding
import io.brivenia.bondapp.databinding.TimerViewerDialogBinding
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsAdapter
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsClickListener
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.RemoteControlsItemDecoration
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteColorPicker
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteSlider
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteState
import io.brivenia.bondapp.shared.RemoteHelper
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.listeners.BusinessCardListener
import io.brivenia.bondapp.shared.pokos.HSV
import io.brivenia.bondapp.shared.pokos.ImageSource
import io.brivenia.bondapp.shared.views.BusinessCardViewType
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.helpers.ImageLoader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.math.min

import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.BusinessCard
import brivenia.io.bondcommons.dataclasses.DeviceActionType

import org.joda.time.DateTime
import org.joda.time.Seconds

/**
 * Upper bound in dp for the color picker width; applyColorPickerWidth converts it to pixels using
 * the display density.
 */
private const val COLOR_PICKER_MAX_WIDTH_DP = 560f

/**
 * Returns a Material builder with the app's dialog theme so that callers can still add buttons
 * before creating it.
 */
fun buildStyledAlertDialog(context: Context, title: String, message: String): AlertDialog.Builder {
   return MaterialAlertDialogBuilder(context, R.style.CustomDialogTheme)
      .setMessage(message)
      .setTitle(title)
}

/**
 * findViewById only finds these views once the dialog's content exists, normally after show().
 * Before that both lookups return null and the safe-call assignments do nothing. Returns the
 * dialog so calls can be chained.
 */
fun AlertDialog.setStyledTypeFace(): AlertDialog {
   val titleTextView = findViewById<TextView>(R.id.title)
   val messageTextView = findViewById<TextView>(R.id.message)
   val titleTypeFace = ResourcesCompat.getFont(context, R.font.montserrat_regular)
   val messageTypeFace = ResourcesCompat.getFont(context, R.font.roboto_medium)
   titleTextView?.typeface = titleTypeFace
   messageTextView?.typeface = messageTypeFace

   return this
}

/**
 * Resolves the string with the builder's own context and passes it to the String overload.
 */
fun AlertDialog.Builder.progressDialog(@StringRes messageRes: Int): AlertDialog.Builder {
   return progressDialog(context.getString(messageRes))
}

/**
 * The content is a horizontal row with a spinner followed by the message. There are no buttons, so
 * closing the dialog is left to the caller or to cancel handling.
 */
fun AlertDialog.Builder.progressDialog(message: String): AlertDialog.Builder {
   setView(LinearLayout(context).also {
      it.orientation = LinearLayout.HORIZONTAL
      it.gravity = Gravity.CENTER_VERTICAL
      val padding = 24.dpToPx().toInt()
      it.setPadding(padding, padding, padding, padding)

      val progressBar = ProgressBar(context)
      it.addView(progressBar)
      // A child added to a LinearLayout gets LinearLayout.LayoutParams, so this cast normally
      // succeeds. The 16dp end margin separates the spinner from the text.
      val params = progressBar.layoutParams as? LinearLayout.LayoutParams
      params?.marginEnd = 16.dpToPx().toInt()
      progressBar.layoutParams = params
      it.addView(TextView(context).also { textView ->
         textView.text = message
      })
   })

   return this
}

/**
 * The text field sits inside a themed TextInputLayout. OK passes the current text to
 * positiveCallback and Cancel calls neutralCallback. isInputValid is only ever called in the IP
 * branch below.
 */
fun AlertDialog.Builder.inputField(
   @StringRes messageRes: Int,
   defaultText: String?,
   hint: String?,
   positiveCallback: ((String) -> Unit)?,
   neutralCallback: (() -> Unit)? = null,
   inputType: Int = InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
   isIP: Boolean = false,
   helperText: CharSequence? = null,
   @StringRes positiveTextRes: Int = R.string.ok,
   textChangedCallback: ((String) -> Unit)? = null,
   configureEditText: ((EditText) -> Unit)? = null,
   isInputValid: ((Boolean) -> Unit)? = null
): AlertDialog.Builder {
   // Assigned inside the view block before setView returns, so the OK lambda always sees an
   // initialized field.
   lateinit var textField: TextInputEditText
   setView(FrameLayout(context).also {
      it.setPadding(24.dpToPx().toInt(), 0, 24.dpToPx().toInt(), 24.dpToPx().toInt())

      val inputLayout = TextInputLayout(ContextThemeWrapper(context, R.style.BondInputLayout))
      val inputTextField = TextInputEditText(inputLayout.context)
      inputTextField.setSingleLine()
      inputTextField.setText(defaultText)
      inputTextField.inputType = inputType
      // Runs after inputType is set, so the caller's configuration can override the single-line
      // setting, the default text or the input type.
      configureEditText?.invoke(inputTextField)
      textChangedCallback?.let { callback ->
         inputTextField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(
               sequence: CharSequence?,
               start: Int,
               before: Int,
               count: Int
            ) {
               // Forwards the full current text on every edit, not just the changed range.
               callback.invoke(sequence.toString())
            }

         })
      }

      textField = inputTextField
      inputLayout.addView(inputTextField)
      inputLayout.hint = hint
      inputLayout.contentDescription = hint

      if (!helperText.isNullOrEmpty()) {
         inputLayout.helperText = helperText
         // Posted so that it runs after layout, when the helper text view exists. It removes the
         // left margin, adds an 8dp top gap and sets 12sp text. The non-null assertion throws if
         // the view with that id is missing.
         inputLayout.post {
            val helperTextView = inputLayout
               .findViewById<TextView>(R.id.textinput_helper_text)!!

            val layoutParams =
               helperTextView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.leftMargin = 0
            layoutParams.topMargin = 8.dpToPx().toInt()
            helperTextView.layoutParams = layoutParams
            helperTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
         }
      }
      it.addView(inputLayout)

      // IP mode restricts the typed characters and, on each validity result, shows or clears the
      // invalid_value error and reports the result to isInputValid.
      if (isIP) {
         inputTextField.acceptNumbersAndDots()
         inputTextField.isValidIP { isValid ->
            inputLayout.isErrorEnabled = !isValid
            inputLayout.error = if (isValid) null else context.getString(R.string.invalid_value)
            isInputValid?.invoke(isValid)
         }
      }
   })

   setMessage(messageRes)
   setPositiveButton(positiveTextRes) { _, _ -> positiveCallback?.invoke(textField.text.toString()) }
   setNeutralButton(R.string.cancel) { _, _ -> neutralCallback?.invoke() }

   return this
}

/**
 * Returns a created AlertDialog instead of the builder because the positive button has to be
 * rewired after the dialog is shown. validator returns an error message, or null when the input is
 * valid. Only a null result calls positiveCallback and closes the dialog.
 */
fun AlertDialog.Builder.validatedInputField(
   @StringRes messageRes: Int,
   defaultText: String?,
   hint: String?,
   validator: (String) -> CharSequence?,
   positiveCallback: (String) -> Unit,
   inputType: Int = InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
   @StringRes positiveTextRes: Int = R.string.ok
): AlertDialog {
   lateinit var textField: TextInputEditText
   lateinit var inputLayout: TextInputLayout
   setView(FrameLayout(context).also {
      it.setPadding(24.dpToPx().toInt(), 0, 24.dpToPx().toInt(), 24.dpToPx().toInt())

      inputLayout = TextInputLayout(ContextThemeWrapper(context, R.style.BondInputLayout))
      inputLayout.also { layout ->
         val inputTextField = TextInputEditText(layout.context)
         inputTextField.setSingleLine()
         inputTextField.setText(defaultText)
         inputTextField.inputType = inputType

         textField = inputTextField
         layout.addView(inputTextField)
         layout.hint = hint
         layout.contentDescription = hint
         it.addView(layout)
      }
   })

   // Clears any shown error as soon as the user edits, so a stale validation message never stays
   // next to changed text.
   inputLayout.editText?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
         inputLayout.error = null
      }

      override fun afterTextChanged(sequence: Editable?) {}
   })

   // Null listeners are given here because a listener set through the builder would dismiss the
   // dialog on every click. The real handler is attached in the show listener below.
   val dialog = setMessage(messageRes)
      .setPositiveButton(positiveTextRes, null)
      .setNeutralButton(R.string.cancel, null)
      .create()

   dialog.setOnShowListener {
      // getButton only returns the button once the dialog is shown. Replacing its click listener
      // there keeps the dialog open while the validator reports an error.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
         val newInput = textField.text.toString()
         val errorMessage = validator.invoke(newInput)
         inputLayout.error = errorMessage
         if (errorMessage == null) {
            positiveCallback.invoke(newInput)
            dialog.dismiss()
         }
      }
   }

   return dialog
}

/**
 * Builds a masked password field titled with the password string. OK passes the raw text to
 * callback and Cancel calls neutralCallback.
 */
fun AlertDialog.Builder.passwordInputField(
   message: String,
   hint: String?,
   togglePassword: Boolean = false,
   callback: ((String) -> Unit)?,
   neutralCallback: (() -> Unit)? = null
): AlertDialog.Builder {
   lateinit var textField: TextInputEditText
   setView(FrameLayout(context).also {
      it.setPadding(24.dpToPx().toInt(), 0, 24.dpToPx().toInt(), 24.dpToPx().toInt())

      val inputLayout = TextInputLayout(ContextThemeWrapper(context, R.style.BondInputLayout))
      val inputTextField = TextInputEditText(inputLayout.context)
      inputTextField.inputType =
         InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      // Autofill flags exist only from API 26. Below that the field keeps the platform default.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         inputTextField.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
      }

      textField = inputTextField
      inputLayout.addView(inputTextField)
      inputLayout.hint = hint
      // Falls back to a fixed description so the field is still announced when no hint is given.
      inputLayout.contentDescription = hint ?: "password"
      inputLayout.isPasswordVisibilityToggleEnabled = togglePassword
      if (togglePassword) {
         inputLayout.passwordVisibilityToggleRequested(true)
      }
      inputLayout.setPasswordVisibilityToggleTintList(
         ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black_60)))
      it.addView(inputLayout)
   })



   setTitle(R.string.password)
   setMessage(message)
   setPositiveButton(R.string.ok) { _, _ -> callback?.invoke(textField.text.toString()) }
   setNeutralButton(R.string.cancel) { _, _ -> neutralCallback?.invoke() }

   return this
}

/**
 * Accepts decimal numbers. OK passes the text converted by getFloatOrNull, so the callback
 * receives a nullable Float.
 */
fun AlertDialog.Builder.numberInput(
   @StringRes messageRes: Int,
   defaultText: String?,
   hint: String?,
   callback: ((Float?) -> Unit)?
): AlertDialog.Builder {
   lateinit var textField: TextInputEditText
   setView(FrameLayout(context).also {
      it.setPadding(24.dpToPx().toInt(), 0, 24.dpToPx().toInt(), 24.dpToPx().toInt())

      val inputLayout = TextInputLayout(ContextThemeWrapper(context, R.style.BondInputLayout))
      inputLayout.also { layout ->
         val inputTextField = TextInputEditText(layout.context)
         inputTextField.setSingleLine()
         inputTextField.setText(defaultText)
         inputTextField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

         textField = inputTextField
         layout.addView(inputTextField)
         layout.hint = hint
         // Without a hint, the message text doubles as the accessibility description.
         layout.contentDescription = hint ?: context.getString(messageRes)
         it.addView(layout)
      }
   })

   setMessage(messageRes)
   setPositiveButton(R.string.ok) { _, _ ->
      callback?.invoke(textField.text.toString().getFloatOrNull())
   }
   setNeutralButton(R.string.cancel, null)

   return this
}

/**
 * hours and minutes default to 0 when null. OK reports the picker's hour and minute as they are at
 * that moment.
 */
fun AlertDialog.Builder.timePicker(
   inflater: LayoutInflater,
   is24HourFormat: Boolean,
   hours: Int?,
   minutes: Int?,
   callback: ((Int, Int) -> Unit)?
): AlertDialog.Builder {
   val layout = TimePickerDialogBinding.inflate(inflater, null, false)

   // The hour and minute labels follow only the caller's flag. The picker itself also switches to
   // 24-hour view when the system setting asks for it.
   layout.hoursLabel.visibility = if (is24HourFormat) View.VISIBLE else View.GONE
   layout.minutesLabel.visibility = if (is24HourFormat) View.VISIBLE else View.GONE

   layout.timePicker.setIs24HourView(is24HourFormat || DateFormat.is24HourFormat(context))
   layout.timePicker.hour = hours ?: 0
   layout.timePicker.minute = minutes ?: 0

   setView(layout.root)
      .setPositiveButton(R.string.ok) { _, _ ->
         callback?.invoke(layout.timePicker.hour, layout.timePicker.minute)
      }
      .setNeutralButton(R.string.cancel, null)

   return this
}

/**
 * Picks a duration on a 24-hour TimePicker, so the hour field acts as whole hours. Cancel is
 * logged to analytics.
 */
fun AlertDialog.Builder.timerPicker(
   inflater: LayoutInflater,
   description: String?,
   hours: Int?,
   minutes: Int?,
   seconds: Seconds? = null,
   maxTimeInSeconds: Int? = null,
   callback: ((Int, Int) -> Unit)?
): AlertDialog.Builder {
   val layout = TimerPickerDialogBinding.inflate(inflater, null, false)

   layout.hoursLabel.visibility = View.VISIBLE
   layout.minutesLabel.visibility = View.VISIBLE

   layout.descriptionTextView.visibility = if (description != null) View.VISIBLE else View.GONE
   description?.let { layout.descriptionTextView.text = it }

   layout.timePicker.setIs24HourView(true)
   layout.timePicker.hour = hours ?: 0
   layout.timePicker.minute = minutes ?: 0
   // With a maximum, any pick whose total seconds exceeds it is reset to maxTime.hours and
   // maxTime.minutes. For example, with maxTime 5400, picking 2:00 gives 7200 > 5400 and triggers
   // the reset.
   maxTimeInSeconds?.let { maxTime ->
      layout.timePicker.setOnTimeChangedListener(object : TimePicker.OnTimeChangedListener {
         override fun onTimeChanged(view: TimePicker?, hourOfDay: Int, minute: Int) {
            val totalSeconds = hourOfDay * 3600 + minute * 60

            if (totalSeconds > maxTime) {
               // The listener is removed while the hour and minute are set in code, so those
               // assignments do not call it again. It is then reattached with this.
               layout.timePicker.setOnTimeChangedListener(null)
               layout.timePicker.hour = maxTime.hours
               layout.timePicker.minute = maxTime.minutes
               layout.timePicker.setOnTimeChangedListener(this)
            }
         }
      })
   }

   setView(layout.root)
      .setPositiveButton(R.string.set) { _, _ ->
         callback?.invoke(layout.timePicker.hour, layout.timePicker.minute)
      }
      .setNeutralButton(R.string.cancel) { _, _ ->
         AnalyticsHelper.logTimerDialogCancelled()
      }

   return this
}

/**
 * Shows a countdown from initialTimeInSeconds, with a progress bar and the clock time at which the
 * timer ends. Edit reports the remaining seconds at the time of the tap. Stop is offered only when
 * cancelable is true.
 */
fun AlertDialog.Builder.timerViewer(
   inflater: LayoutInflater,
   initialTimeInSeconds: Int,
   maxTimeInSeconds: Int?,
   cancelable: Boolean = false,
   editTimerCallback: ((Int) -> Unit)?,
   stopTimerCallback: (() -> Unit)?
): AlertDialog.Builder {
   // Worked values for the progress bar maximum when no max is given: 5400 s becomes 3600 + 3600 =
   // 7200, and 7200 s stays 7200.
   val layout = TimerViewerDialogBinding.inflate(inflater, null, false)
   // without a max, the initial time rounded up to the next full hour is used
   layout.progressBar.max = maxTimeInSeconds
      ?: (initialTimeInSeconds / 3600 * 3600 + if (initialTimeInSeconds.mod(3600) == 0) 0 else 3600)

   // Updated on each tick so that the edit callback receives the last displayed remaining time,
   // not the starting value.
   var currentProgress: Int = initialTimeInSeconds
   val updateDisplay: (Int) -> Unit = { progress ->
      layout.progressTextView.text = progress.to24HourFormatWithSeconds()
      layout.progressBar.progress = progress
   }
   updateDisplay(initialTimeInSeconds)
   // The end time is fixed when the dialog is built. It does not follow the countdown ticks.
   val endTime = DateTime.now().plusSeconds(initialTimeInSeconds)
   layout.descriptionTextView.text = context.getText(
      R.string.timer_turned_off_by, endTime.formatTimeLocalized()
   )

   // The first emission, 0, arrives after one second and maps to initial − 1. Later ticks keep
   // counting down and stay at 0 once the time runs out. The values are computed off the main
   // thread and then applied on it.
   val timerDisposable = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.computation())
      .map { time -> (initialTimeInSeconds - (time + 1)).coerceAtLeast(0) }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ currentTime ->
         currentProgress = currentTime.toInt()
         updateDisplay(currentTime.toInt())
      }, { BondLogger.reportError(it) })
   // Set on the builder so that every dialog created from it stops the interval when dismissed.
   // The button handlers below also dispose it directly.
   setOnDismissListener {
      timerDisposable.dispose()
   }

   // The warning banner is shown exactly when the Stop button is not offered.
   layout.warningBannerLayout.visibility = if (cancelable) View.GONE else View.VISIBLE
   setView(layout.root)
      .setPositiveButton(R.string.edit_timer) { _, _ ->
         editTimerCallback?.invoke(currentProgress)
         timerDisposable.dispose()
      }
      .setNeutralButton(R.string.cancel) { _, _ ->
         AnalyticsHelper.logViewTimerDialogCancelled()
      }

   if (cancelable) {
      setNegativeButton(R.string.stop_timer) { _, _ ->
         stopTimerCallback?.invoke()
         timerDisposable.dispose()
      }
   }

   return this
}

/**
 * Shows the values array as labels over the indices 0..size-1. OK reports the selected index, not
 * the label. selectedIndex must be inside that range, or the label lookup throws.
 */
fun AlertDialog.Builder.numberPicker(
   inflater: LayoutInflater,
   values: Array<String>,
   selectedIndex: Int?,
   callback: ((Int) -> Unit)?
): AlertDialog.Builder {
   val layout = NumberPickerDialogBinding.inflate(inflater, null, false)
   layout.numberPicker.minValue = 0
   layout.numberPicker.maxValue = values.size - 1
   layout.numberPicker.displayedValues = values
   selectedIndex?.let { value ->
      layout.numberPicker.value = value
      // Child 0 of the picker receives the label as its content description, so accessibility
      // services read the value text instead of the index.
      layout.numberPicker[0].contentDescription = values[value]
   }

   setView(layout.root)
      .setPositiveButton(R.string.ok) { _, _ -> callback?.invoke(layout.numberPicker.value) }
      .setNeutralButton(R.string.cancel, null)

   return this.also {
      layout.numberPicker.contentDescription = "Arguments Picker"
      // Keeps that child's description in step with each scroll.
      layout.numberPicker.setOnValueChangedListener { picker, _, newVal ->
         // allows us to get values for accessibility (a11y)
         picker[0].contentDescription = values[newVal]
      }
   }
}

/**
 * The duration runs from 0:01 to maxHours:00. At zero hours at least one minute is required, and
 * at maxHours the minutes are fixed to 0.
 */
fun AlertDialog.Builder.durationPicker(
   inflater: LayoutInflater,
   hours: Int,
   minutes: Int,
   maxHours: Int = 6,
   callback: ((Int, Int) -> Unit)?
): AlertDialog.Builder {
   val layout = DurationPickerDialogBinding.inflate(inflater, null, false)
   val hoursPicker = layout.hoursPicker
   val minutesPicker = layout.minutesPicker
   hoursPicker.minValue = 0
   hoursPicker.maxValue = maxHours
   hoursPicker.value = hours
   hoursPicker.wrapSelectorWheel = false
   hoursPicker.contentDescription = context.getString(R.string.hours)

   // The initial minute range follows the same rule as the listener below. For example, with hours
   // 6 and maxHours 6 the range is 0..0.
   minutesPicker.minValue = if (hours == 0) 1 else 0
   minutesPicker.maxValue = if (hours == maxHours) 0 else 59
   minutesPicker.value = minutes
   minutesPicker.wrapSelectorWheel = false
   minutesPicker.contentDescription = context.getString(R.string.minutes)

   hoursPicker.setOnValueChangedListener { _, _, newValue ->
      when (newValue) {
         maxHours -> {
            minutesPicker.maxValue = 0
            minutesPicker.value = 0
            minutesPicker.minValue = 0
         }
         0 -> {
            // The maximum is restored before the minimum is raised, so the range stays valid. A
            // value of 0 is then moved up to 1.
            minutesPicker.maxValue = 59
            minutesPicker.minValue = 1
            if (minutesPicker.value < 1) {
               minutesPicker.value = 1
            }
         }
         else -> {
            minutesPicker.maxValue = 59
            minutesPicker.minValue = 0
         }
      }
   }

   setView(layout.root)
      .setPositiveButton(R.string.ok) { _, _ -> callback?.invoke(hoursPicker.value, minutesPicker.value) }
      .setNeutralButton(R.string.cancel, null)

   return this
}

/**
 * Uses the passed context for the centered item layout. The callback receives the dialog and the
 * index of the tapped item.
 */
fun AlertDialog.Builder.setCenteredList(context: Context, items: List<String>, dialogInterface: (DialogInterface, Int) -> Unit): AlertDialog.Builder {
   val arrayAdapter = ArrayAdapter(context, R.layout.centered_list_item, items)
   setAdapter(arrayAdapter, dialogInterface)
   return this
}

/**
 * Reuses the remote control cells from the device action picker. They read and write a local state
 * map that has the same "light", "brightness" and "hsv" keys. Missing HSV input starts as hue 0,
 * saturation 0, value 100.
 */
fun AlertDialog.Builder.colorPickerDialog(
   inflater: LayoutInflater,
   hsv: HSV? = null,
   callback: (HSV) -> Unit
): AlertDialog.Builder {
   val state: HashMap<String, Any> = hashMapOf(
      "light" to 1.0,
      "brightness" to (hsv?.v ?: 100),
      "hsv" to hashMapOf(
         "h" to (hsv?.h ?: 0),
         "s" to (hsv?.s ?: 0),
         "v" to (hsv?.v ?: 100)
      )
   )
   // lateinit because clickListener below refers to the adapter before it is created. The listener
   // only runs after it is assigned.
   lateinit var listAdapter: RemoteControlsAdapter

   val clickListener = object : RemoteControlsClickListener {
      // A color change updates hue and saturation and keeps the current value. Every cell is then
      // refreshed from the shared map so they stay consistent.
      override fun onColorPickerChanged(remoteColorPicker: RemoteColorPicker, hsv: HSV) {
         AnalyticsHelper.logActionColorPickerTapped(remoteColorPicker.action, hsv)
         val newHsvState = state.getHsv()
         newHsvState?.set("h", hsv.h)
         newHsvState?.set("s", hsv.s)

         listAdapter.items.forEach { it.refreshState(state) }
      }

      // The slider drives both the HSV value and the separate brightness entry.
      override fun onSliderMoved(remoteSlider: RemoteSlider, value: Int) {
         AnalyticsHelper.logActionSliderTapped(remoteSlider.action, value)
         val newHsvState = state.getHsv()
         newHsvState?.set("v", value)
         state["brightness"] = value

         listAdapter.items.forEach { it.refreshState(state) }
      }
   }

   val layout = ColorPickerDialogBinding.inflate(inflater, null, false)
   // Shadows the builder's context with the inflated view's context for the adapter and the cells.
   val context = layout.root.context
   listAdapter = RemoteControlsAdapter(context, clickListener)
   listAdapter.let { block ->
      val newItems = RemoteHelper.buildActionPicker(DeviceActionType.SET_HSV, context.applicationContext)
      newItems.forEach { cell ->
         cell.refreshState(state)
      }
      block.items = newItems
   }

   layout.recyclerView.adapter = listAdapter
   layout.recyclerView.layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW)
   layout.recyclerView.addItemDecoration(RemoteControlsItemDecoration(layout.root.context))

   setView(layout.root)
      .setPositiveButton(R.string.ok) { _, _ ->
         val newHsv = state.getHsv()
         newHsv?.let {
            // The entries are cast to Int. They hold Ints from the defaults or from HSV and slider
            // values, and nothing is reported if the hsv map is missing.
            callback(HSV(newHsv["h"] as Int, newHsv["s"] as Int, newHsv["v"] as Int))
         }
      }
      .setNeutralButton(R.string.cancel, null)

   return this
}

/**
 * The safe cast returns null when the key is missing or is not a HashMap. The generic types are
 * not checked at runtime.
 */
private fun HashMap<String, Any>.getHsv(): HashMap<String, Any>? = this["hsv"] as? HashMap<String, Any>

/**
 * Limits the dialog width to [COLOR_PICKER_MAX_WIDTH_DP] or 96% of the screen width, whichever is smaller.
 */
fun AlertDialog.applyColorPickerWidth() {
   val dm = context.resources.displayMetrics
   val maxWidthByDp = (COLOR_PICKER_MAX_WIDTH_DP * dm.density).toInt()
   val maxWidthByScreen = (dm.widthPixels * 0.96f).toInt()
   // Worked example: density 3 gives 1680 px and a 1080 px screen gives 1036 px, so the width is
   // 1036. The height wraps the content. This has no effect while the window is null.
   window?.setLayout(min(maxWidthByScreen, maxWidthByDp), ViewGroup.LayoutParams.WRAP_CONTENT)
}

/**
 * Shows the business card as a dealer card with a close icon next to its QR code image. The
 * bg_qrcode drawable is the fallback when the image cannot be loaded. No dialog buttons are added.
 */
fun AlertDialog.Builder.businessCardQrCodeDialog(
   context: Context,
   businessCard: BusinessCard,
   listener: BusinessCardListener
): AlertDialog.Builder {
   val binding = DialogBusinessCardQrCodeBinding.inflate(LayoutInflater.from(context), null, false)
   binding.businessCardView.setupView(listener, BusinessCardViewType.DEALER_CARD, ImageSource.DrawableResource(R.drawable.ic_close_black))
   binding.businessCardView.setup(businessCard)
   ImageLoader.loadImage(binding.qrCodeImageView, imageUrl = businessCard.qrCode, fallbackImageResource = R.drawable.bg_qrcode, fit = FitType.FIT_CENTER)

   setView(binding.root)
   return this
}

/**
 * The profile image is circle-cropped with a placeholder fallback. The message string is formatted
 * with the card's name.
 */
fun AlertDialog.Builder.businessCardConfirmationDialog(
   context: Context,
   businessCard: BusinessCard,
   @StringRes messageTextRes: Int,
   @StringRes confirmTextRes: Int,
   @StringRes cancelTextRes: Int = R.string.cancel,
   onConfirm: () -> Unit,
   onCancel: () -> Unit
): AlertDialog.Builder {
   val binding = DialogBusinessCardConfirmationBinding.inflate(LayoutInflater.from(context), null, false)
   ImageLoader.loadImage(binding.profileImageView, imageUrl = businessCard.profilePicture, fallbackImageResource = R.drawable.profile_placeholder, circleCrop = true)
   binding.nameTextView.text = businessCard.name
   binding.companyTextView.text = businessCard.businessName
   binding.messageTextView.text = context.getString(messageTextRes, businessCard.name)
   binding.confirmButton.text = context.getString(confirmTextRes)
   // These are buttons inside the layout, not dialog buttons, so they do not dismiss the dialog.
   // Closing it is left to onConfirm and onCancel.
   binding.confirmButton.setOnClickListener { onConfirm.invoke() }
   binding.cancelButton.text = context.getString(cancelTextRes)
   binding.cancelButton.setOnClickListener { onCancel.invoke() }

   setView(binding.root)
   return this
}

/**
 * Returns null before inflating anything when the remote state has no actor. Otherwise it lists
 * the light controls for that actor.
 */
fun AlertDialog.Builder.buildLightCommandsDialog(
   context: Context,
   listener: RemoteControlsClickListener,
   remoteState: RemoteState
): AlertDialog.Builder? {
   var stateSubscription: Disposable? = null
   val actor = remoteState.actor ?: return null
   val layout = DialogRecyclerViewBinding.inflate(LayoutInflater.from(context), null, false)
   val recyclerItems = RemoteHelper.buildLightSection(actor, context.applicationContext)

   val listAdapter = RemoteControlsAdapter(context = context, listener = listener, withSections = false)
   listAdapter.items = recyclerItems
   // Every state from the behavior subject, including the current one at subscription, refreshes
   // the cells on the main thread. Errors are only logged.
   stateSubscription = remoteState.stateBehaviorSubject
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ newState ->
         recyclerItems.forEach { it.refreshState(newState) }
      }, {
         BondLogger.logError(it)
      })

   layout.recyclerView.adapter = listAdapter
   layout.recyclerView.layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW)
   layout.recyclerView.addItemDecoration(RemoteControlsItemDecoration(layout.root.context))

   setView(layout.root)
   // Disposes the state subscription when a dialog built from this builder is dismissed.
   setOnDismissListener { stateSubscription?.dispose() }

   return this
}
