/*
 * Runs a calibration screen where the user sets a time by typing seconds into a text field or
 * tapping plus and minus, and can tap open and close controls. Typed values are converted to
 * milliseconds and passed to the view model. The view model's time is shown back in the field with
 * a " s" suffix. The field only gets an update while it is not focused. Views are wired and the
 * view model is fed the launch intent before its LiveData is observed.
 */
package io.brivenia.bondapp.modules.remote.shadeslider.test

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityShadeSliderManualCalibrationBinding
import io.brivenia.bondapp.modules.base.FlowActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.dismissKeyboard
import io.brivenia.bondapp.shared.extensions.getFloatOrNull
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.BondLogger
import brivenia.io.bondcommons.dataclasses.DeviceActionType

class ShadeSliderManualCalibrationActivity : FlowActivity(Screens.SHADE_SLIDER_MANUAL_CALIBRATION) {

    /**
     * Inflated on first access in onCreate on the main thread, so the lazy holder needs no
     * locking.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadeSliderManualCalibrationBinding.inflate(layoutInflater)
    }
    /**
     * Nullable and set in onCreate; every listener calls it through ?. so a missing model turns
     * taps into no-ops.
     */
    private var viewModel: ShadeSliderManualCalibrationViewModel? = null

    companion object {
        /**
         * Flow data travels as a JSON string, and "time" is only added when non-null, so a null
         * time leaves that extra absent rather than storing a default.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            time: Long?,
            isSetupFlow: Boolean = false
        ): Intent {
            return Intent(context, ShadeSliderManualCalibrationActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                time?.let {
                    putExtra("time", it)
                }
                putExtra("is_setup_flow", isSetupFlow)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // set baseViewModel here too
        baseViewModel = ViewModelProvider(this).get(ShadeSliderManualCalibrationViewModel::class.java).also { model ->
            viewModel = model
        }
        setupView()
        // The model gets the intent before registerObservers attaches to its LiveData.
        viewModel?.setupWithIntent(intent)
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.minusButton.setOnClickListener {
            binding.timeEditText.clearFocus()
            this.dismissKeyboard()
            viewModel?.onMinusTapped()
        }

        binding.plusButton.setOnClickListener {
            binding.timeEditText.clearFocus()
            this.dismissKeyboard()
            viewModel?.onPlusTapped()
        }

        binding.continueButton.setOnClickListener {
            viewModel?.onContinueTapped(this)
        }

        // Gaining focus strips the " s" suffix so only the number is edited. Losing focus parses
        // the text as seconds and forwards milliseconds, e.g. "12.5" becomes 12.5 * 1000 = 12500.
        // Text that does not parse as a float is dropped without notifying the model.
        binding.timeEditText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            when {
                v.id == binding.timeEditText.id -> {
                    binding.timeEditText.isCursorVisible = hasFocus

                    if (hasFocus) { // remove the unit suffix and just show the number value
                        binding.timeEditText.setText(setTimeUnitSuffix(binding.timeEditText.text, hasFocus.not()))
                        return@OnFocusChangeListener
                    }

                    // else pass the edited value on
                    binding.timeEditText.text.toString().getFloatOrNull()?.let { time ->
                        val timeMs = time * 1000 // seconds to milli
                        viewModel?.onTimeEdited(timeMs.toLong())
                    }
                }
            }
        }

        // Done clears focus, which runs the focus-loss branch above. Returning false lets the
        // default IME handling still run.
        binding.timeEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    binding.timeEditText.clearFocus()
                }
            }
            false
        }

        // RxBinding has to be subscribed on the main thread
        binding.timeEditText.afterTextChangeEvents()
            .observeOn(AndroidSchedulers.mainThread()).apply {
                // Each text change is parsed and forwarded the same way as on focus loss, so the
                // model follows typing live. The subscription is held in compositeDisposable, and
                // errors are only logged.
                compositeDisposable.add(
                    subscribe(
                        { event ->

                            // pass the edited value on
                            event.view.text.toString().getFloatOrNull()?.let { time ->
                                val timeMs = time * 1000 // seconds to milli
                                viewModel?.onTimeEdited(timeMs.toLong())
                            }

                        },
                        { error ->
                            BondLogger.logError(error)
                        })
                )
            }

        // The same RemoteButton object both configures the view and is passed to the tap handler,
        // so the icon override applies to both.
        val openButton = RemoteButton.fromAction(DeviceActionType.OPEN.value).apply {
            iconName = "open_shades"
        }
        binding.openControlButton.setup(openButton)
        binding.openControlButton.setOnClickListener {
            viewModel?.onButtonTapped(openButton)
        }

        val closeButton = RemoteButton.fromAction(DeviceActionType.CLOSE.value).apply {
            iconName = "close_shades"
        }
        binding.closeControlButton.setup(closeButton)
        binding.closeControlButton.setOnClickListener {
            viewModel?.onButtonTapped(closeButton)
        }
    }

    /**
     * Toggles the display suffix. With setSuffix false, "12.5 s" becomes "12.5". With true, "12.5"
     * becomes "12.5 s", and text already ending in " s" is returned unchanged so the suffix is
     * never doubled.
     */
    private fun setTimeUnitSuffix(currentText: Editable, setSuffix: Boolean): CharSequence {
        return if (setSuffix) { // add " s" only if it is not present
            if (currentText.endsWith(" s")) {
                currentText
            } else {
                "$currentText s"
            }
        } else {
            currentText.removeSuffix(" s")
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        // Skipped while the field has focus so typing is not overwritten. Otherwise milliseconds
        // become seconds formatted to one decimal, e.g. 12345 gives 12.345 and shows as "12.3 s".
        viewModel?.timeValueLiveData?.observe(this) { valueMs ->
            // don't change the value if user is editin it right now
            if (binding.timeEditText.hasFocus().not()) {
                val timeSeconds = valueMs.toFloat() / 1000
                // one decimal point only
                binding.timeEditText.setText(String.format("%.1f s", timeSeconds))
            }
        }
        // Shows the banner image, or the placeholder drawable when the profile has no banner.
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { profile ->
            ImageLoader.loadImage(
                binding.deviceImageView, profile.images?.banner?.asImageLoadable(), R.drawable.banner_device_placeholder
            )
        }
    }
}
