/*
 * Runs the shade pairing step of adding a device. It hands its launch intent to its view model,
 * then turns the view model's LiveData into text, visibility, progress and images on one layout.
 * Callers build the launch intent with buildIntent, which stores the optional objects as JSON
 * strings. onCreate has to set the content view, get the view model, give it the intent, and only
 * then wire clicks and observers. Taps on Pair, the success answer and help go straight to the
 * view model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.pairingnewremote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityShadesPairingNewRemoteBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.toJsonString
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondapp.shared.pokos.SupportedDeviceTransmitter
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType

class DevicePairingNewRemoteActivity : AddDeviceActivity(SCREEN_NAME) {
    companion object {
        fun buildIntent(
            context: Context,
            bondID: String,
            deviceID: String,
            supportedDeviceTransmitter: SupportedDeviceTransmitter?,
            deviceAssetsProfile: DeviceAssetsProfile?,
            deviceType: DeviceType

        ): Intent {
            // A null transmitter or asset profile is left out of the intent, not written as an
            // empty value, so the receiver finds that extra absent.
            val intent = Intent(context, DevicePairingNewRemoteActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("device_id", deviceID)
            supportedDeviceTransmitter?.let {
                intent.putExtra("supported_device_transmitter", it.toJsonString())
            }
            deviceAssetsProfile?.let {
                intent.putExtra("device_assets_profile", it.toJsonString())

            }
            intent.putExtra("device_type", deviceType)
            return intent
        }

        private val SCREEN_NAME = Screens.DEVICE_PAIRING_NEW_REMOTE
    }

    /**
     * The layout is inflated on first access, which is setContentView in onCreate. The lazy is
     * unsynchronized, so only the main thread should touch it.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadesPairingNewRemoteBinding.inflate(layoutInflater)
    }

    /**
     * This stays null until onCreate. Every use goes through ?., so a call made before then does
     * nothing.
     */
    private var viewModel: DevicePairingNewRemoteViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        viewModel = ViewModelProvider(this).get(DevicePairingNewRemoteViewModel::class.java)
        // The base class field gets the same instance, so inherited logic and this screen share
        // one view model.
        baseViewModel = viewModel
        // This must run before setupView and registerObservers, so the view model has its intent
        // data before any click or observer callback fires.
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 8411 closes this screen as well
        when (resultCode) {
            8411 -> {
                finish()
            }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        // The close icon replaces the default up arrow.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        title = getString(R.string.pair_your_shades)

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.pairButton.setOnClickListener {
            AnalyticsHelper.logActionButtonTapped("Pair", "")
            viewModel?.pairButtonTapped()
        }
        binding.pairingPositiveButton.setOnClickListener {
            viewModel?.pairSucceededButtonTapped(this)
        }
        binding.pairingHelpButton.setOnClickListener {
            viewModel?.helpTapped(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // A null or false value hides the question and both answer buttons. INVISIBLE keeps their
        // space, so the layout does not shift when they appear.
        viewModel?.continueVisibleLiveData?.observe(this) {
            binding.pairingQuestionTextView.visibility = if (it == true)
                View.VISIBLE else View.INVISIBLE
            binding.pairingPositiveButton.visibility = if (it == true)
                View.VISIBLE else View.INVISIBLE
            binding.pairingHelpButton.visibility = if (it == true)
                View.VISIBLE else View.INVISIBLE
        }
        // Null counts as not loading. When loading ends, the bar turns determinate and is filled
        // to its max, so a max of 100 gives progress 100.
        viewModel?.commandLoadingLiveData?.observe(this) { isLoading ->
            if (isLoading == true) {
                binding.progressBar.isIndeterminate = true
            } else {
                binding.progressBar.isIndeterminate = false
                binding.progressBar.progress = binding.progressBar.max
            }
        }
        viewModel?.supportedShadesRemoteLiveData?.observe(this) { remote ->
            remote.pairingNewRemoteAssets?.let {
                binding.pairingInstructionsTextView.text = it.pairingText
                binding.pairingQuestionTextView.text = it.pairingQuestion
                binding.pairingPositiveButton.text = it.pairingPositiveAnswer
                binding.pairingHelpButton.text = it.pairingHelpText
            }
        }
        // This observer and the asset profile observer both write deviceImageView, so the image
        // from whichever emits last stays.
        viewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
            binding.deviceImageView.setImageResource(deviceType.bannerImageResource)
        }
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { deviceAssetsProfile ->
            val loadable = deviceAssetsProfile.images?.banner?.asImageLoadable()
            ImageLoader.loadImage(
                imageView = binding.deviceImageView,
                imageLoadable = loadable,
                fallbackImageResource = R.drawable.banner_device_placeholder

            )
        }
    }
}
