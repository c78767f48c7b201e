/*
 * Runs one step of adding a device through a bridge: it shows pairing instructions, a question
 * with a positive button and a help button, a device banner and a pairing image. buildIntent packs
 * ids, a flag, the device type and optional JSON-encoded objects into extras. onCreate hands that
 * intent to the view model, then wires up the views and observers. The view model publishes state
 * through live data, which the activity only renders, and each button tap goes back to the view
 * model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.pairinginstructions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityShadesPairingInstructionsBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.toJsonString
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.helpers.ImageLoader
import io.brivenia.bondapp.shared.pokos.DevicePairingAssets
import io.brivenia.bondapp.shared.pokos.SupportedDeviceTransmitter
import kotlin.LazyThreadSafetyMode
import brivenia.io.bondcommons.dataclasses.DeviceAssetsProfile
import brivenia.io.bondcommons.enums.DeviceType

class DevicePairingInstructionsActivity : AddDeviceActivity(Screens.DEVICE_PAIRING_INSTRUCTIONS) {

    /**
     * Created on first access, which happens on the main thread, so no locking is used;
     * setContentView in onCreate is the first access.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadesPairingInstructionsBinding.inflate(layoutInflater)
    }

    /**
     * Holds the same object as baseViewModel, typed as the concrete class; it is nullable, so any
     * call made before onCreate does nothing.
     */
    private var viewModel: DevicePairingInstructionsViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model is assigned before setupWithIntent, setupView and registerObservers,
        // because all three read viewModel.
        baseViewModel = ViewModelProvider(this).get(DevicePairingInstructionsViewModel::class.java)
        viewModel = baseViewModel as DevicePairingInstructionsViewModel
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        // Text and image change only when the remote carries preparation assets; a null leaves the
        // previous values on screen.
        viewModel?.supportedShadesRemoteLiveData?.observe(this) { shadesRemote ->
            shadesRemote.pairingPreparationAssets?.let { updatePairingAssets(it) }
        }
        // The next two observers both write deviceImageView, so whichever emits last decides the
        // banner: the type's bundled image, or the profile's banner with a placeholder when that
        // banner is missing.
        viewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
            binding.deviceImageView.setImageResource(deviceType.bannerImageResource)
        }
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { deviceAssetsProfile ->
            ImageLoader.loadImage(
                binding.deviceImageView,
                deviceAssetsProfile.images?.banner?.asImageLoadable(),
                R.drawable.banner_device_placeholder
            )
        }
    }

    private fun updatePairingAssets(pairingAssets: DevicePairingAssets) {
        with(binding) {
            pairingInstructionsTextView.text = pairingAssets.pairingText
            pairingQuestionTextView.text = pairingAssets.pairingQuestion
            pairingPositiveButton.text = pairingAssets.pairingPositiveAnswer
            pairingHelpButton.text = pairingAssets.pairingHelpText

            // Passes no placeholder, unlike the device banner.
            ImageLoader.loadImage(pairingImageView, pairingAssets.pairingImageUrl, null, FitType.FIT_CENTER)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        with(binding) {
            // Inside with(binding), the activity is passed through a qualified this, because a
            // plain this would mean the binding.
            pairingPositiveButton.setOnClickListener { viewModel?.stepCompletedTapped(this@DevicePairingInstructionsActivity) }
            pairingHelpButton.setOnClickListener { viewModel?.helpTapped(this@DevicePairingInstructionsActivity) }
        }
    }

    companion object {
        fun buildIntent(context: Context,
                        bondID: String,
                        deviceID: String,
                        supportedDeviceTransmitter: SupportedDeviceTransmitter?,
                        closeFlowOnBack: Boolean,
                        deviceAssetsProfile: DeviceAssetsProfile?,
                        deviceType: DeviceType): Intent {
            val intent = Intent(context, DevicePairingInstructionsActivity::class.java)
            intent.putExtra("bond_id", bondID)
            intent.putExtra("device_id", deviceID)
            // Null optional objects are left out rather than stored as empty, while deviceType is
            // stored as a Serializable enum.
            supportedDeviceTransmitter?.let { intent.putExtra("supported_device_transmitter", it.toJsonString()) }
            intent.putExtra("close_flow_on_back", closeFlowOnBack)
            deviceAssetsProfile?.let { intent.putExtra("device_assets_profile", it.toJsonString()) }
            intent.putExtra("device_type", deviceType)
            return intent
        }
    }
}
