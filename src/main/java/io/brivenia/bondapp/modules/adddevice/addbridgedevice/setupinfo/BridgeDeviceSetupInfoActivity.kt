/*
 * Shows the name, location and subtype step of adding a bridge device, with the view model holding
 * the state and the activity only binding it to views. Other screens start it through buildIntent,
 * which stores the flow data as JSON plus optional default name and location extras. onCreate
 * wires click listeners and LiveData observers before handing the intent to the view model, so the
 * first values it publishes reach the views. Picks from the location and subtype screens come back
 * through onActivityResult and are passed to the view model, whose LiveData then refreshes the
 * rows.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.view.isVisible

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityBridgeDeviceSetupInfoBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.extensions.iconRes
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.titleRes
import io.brivenia.bondapp.shared.extensions.titleWithDefault
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader

import kotlin.LazyThreadSafetyMode

import brivenia.io.bondcommons.enums.DeviceSubtype
import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class BridgeDeviceSetupInfoActivity : AddDeviceActivity(Screens.BRIDGE_DEVICE_SETUP_INFO) {

    companion object {
        /**
         * Null defaults are left out of the intent rather than stored as null extras, so the
         * receiver finds no extra under that key.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            defaultName: String?,
            defaultLocation: String?,
        ): Intent {
            return Intent(context, BridgeDeviceSetupInfoActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                defaultName?.also { name -> putExtra("default_name", name) }
                defaultLocation?.also { location -> putExtra("default_location", location) }
            }
        }
    }

    /**
     * Inflation waits until first access in onCreate; no synchronization is used, so the binding
     * must only be touched on the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityBridgeDeviceSetupInfoBinding.inflate(layoutInflater) }
    private var viewModel: BridgeDeviceSetupInfoViewModel? = null
    /**
     * This screen leaves without asking for confirmation.
     */
    override var shouldShowExitConfirmation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The view model is assigned before setupView and registerObservers, whose listeners and
        // observers reach it through the nullable field.
        viewModel = getViewModel()
        setupView()
        registerObservers()
        // Runs last so the observers above are already attached when the intent is read.
        viewModel?.setupWithIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The location picker answers with its own result code
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED) {
            // A missing extra returns from the whole method, so the subtype branch below is not
            // checked for this result.
            val location = data?.getStringExtra("selected_location") ?: return
            viewModel?.onDeviceLocationChange(location)
        }
        if (requestCode == RequestCodes.SELECT_SUBTYPE && resultCode == RESULT_OK) {
            val subtypeResult = data?.getStringExtra("device_subtype") ?: return
            // An unrecognized subtype string gives null and the result is ignored.
            val subtype = DeviceSubtype.from(subtypeResult) ?: return
            viewModel?.onDeviceSubtypeChange(subtype)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.currentNameLiveData?.observe(this) {
            binding.deviceNameValueTextView.text = it
        }
        viewModel?.currentLocationLiveData?.observe(this) {
            binding.locationContentTextView.text = it
        }
        viewModel?.continueButtonStateLiveData?.observe(this) {
            // A null state leaves the button disabled.
            binding.continueButton.isEnabled = it ?: false
        }
        // A null type falls back to GENERIC; the subtype row is shown only when that type has at
        // least one subtype.
        viewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
            val type = deviceType ?: DeviceType.GENERIC
            val imageResource = type.bannerImageResource
            binding.deviceImageView.setImageResource(imageResource)
            binding.subtypeLayout.isVisible =
                DeviceSubtype.availableForDeviceType(type).isNotEmpty()
        }
        // A loaded assets profile replaces the type banner set above; with no banner image the
        // placeholder drawable is shown instead.
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { assetsProfile ->
            ImageLoader.loadImage(
                imageView = binding.deviceImageView,
                imageLoadable = assetsProfile.images?.banner?.asImageLoadable(),
                fallbackImageResource = R.drawable.banner_device_placeholder
            )
        }
        viewModel?.currentSubtypeLiveData?.observe(this) {
            // Each value pairs a subtype with a flag; when the flag is true the text comes from
            // titleWithDefault, otherwise from the subtype's plain title string.
            val (subtype, isDefault) = it
            binding.subTypeValueTextView.text =
                if (isDefault) subtype.titleWithDefault(this) else getString(subtype.titleRes)
            binding.subTypeIconImageView.setImageResource(subtype.iconRes)
        }
    }

    private fun setupView() {
        title = getString(R.string.about_your_device)
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.run {
            locationConstraintLayout.contentDescription = "Location"
            nameConstraintLayout.contentDescription = "Name"

            nameConstraintLayout.setOnClickListener {
                showNameDialog()
            }

            subtypeLayout.setOnClickListener {
                AnalyticsHelper.logSubtypeTapped()
                viewModel?.onSubtypeClicked(this@BridgeDeviceSetupInfoActivity)
            }

            continueButton.setOnClickListener {
                AnalyticsHelper.logContinueTapped()
                viewModel?.onContinueButtonClicked(this@BridgeDeviceSetupInfoActivity)
            }

            locationConstraintLayout.setOnClickListener {
                AnalyticsHelper.logLocationTapped()
                viewModel?.onLocationFieldClicked(this@BridgeDeviceSetupInfoActivity)
            }
        }
    }

    private fun showNameDialog() {
        // Any dialog already open is closed first, so repeated taps keep just one rename dialog on
        // screen.
        dialog?.dismiss()
        dialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.rename_your_device,
                defaultText = binding.deviceNameValueTextView.text?.toString(),
                hint = getString(R.string.name),
                {
                    // A null entry is passed as an empty string, leaving it to the view model to
                    // handle a blank name.
                    viewModel?.onDeviceNameChange(it ?: "")
                },
            )
            .setTitle(R.string.device_name)
            .show()
    }
}
