/*
 * Shows the intro screen for Firefly pixel strip calibration and passes its extras to
 * FireflyPixelCalibrationIntroViewModel, which checks them and supplies the body text. The screen
 * closes itself if the view model reports that the extras are invalid. The two buildIntent
 * variants fill the same protocol and channel extras but mark the screen as add-device mode or
 * settings mode, which decides where the view model looks for the bond ID.
 */
package io.brivenia.bondapp.modules.adddevice.addfirefly.calibrationintro

import android.content.Context
import android.content.Intent
import android.os.Bundle

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFireflyPixelCalibrationIntroBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import kotlin.LazyThreadSafetyMode

class FireflyPixelCalibrationIntroActivity : AddDeviceActivity(Screens.FIREFLY_PIXEL_CALIBRATION_INTRO) {

    /**
     * Inflated on first access, which is setContentView in onCreate; NONE is enough because only
     * the main thread touches it.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFireflyPixelCalibrationIntroBinding.inflate(layoutInflater)
    }
    private var viewModel: FireflyPixelCalibrationIntroViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = getViewModel<FireflyPixelCalibrationIntroViewModel>()
        setupView()
        registerObservers()
        // Runs after the observers are registered and the views are set up, so the description and
        // any close request it posts reach the screen.
        viewModel?.setupWithIntent(intent)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.descriptionLiveData?.observe(this) {
            binding.bodyTextView.text = it
        }
        // The view model sets this to true when the intent is missing a valid strip config or bond
        // ID.
        baseViewModel?.closeScreenLiveData?.observe(this) {
            if (it == true) finish()
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        title = getString(R.string.firefly_pixel_calibration_intro_title)
        binding.continueButton.setOnClickListener {
            // The view model starts the colour order screen and finishes this activity.
            viewModel?.onContinueTapped(this)
        }
    }

    companion object {

        /**
         * Add-device variant: is_settings_mode is false, so the view model expects flow data
         * carrying a bond ID in the intent.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            proto: String,
            channels: String
        ): Intent {
            return AddDeviceActivity.buildIntent(
                context, FireflyPixelCalibrationIntroActivity::class.java,
                flowData, false
            ).apply {
                putExtra("is_settings_mode", false)
                putExtra("firefly_pixel_protocol", proto)
                putExtra("firefly_pixel_channels", channels)
            }
        }

        /**
         * Settings variant: a plain intent with the bond ID given directly and no flow data.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            proto: String,
            channels: String
        ): Intent {
            return Intent(context, FireflyPixelCalibrationIntroActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("is_settings_mode", true)
                putExtra("firefly_pixel_protocol", proto)
                putExtra("firefly_pixel_channels", channels)
            }
        }
    }

}
