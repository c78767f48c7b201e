/*
 * Runs the device info screen of an add-device flow, where the user can rename the device, pick a
 * location and toggle its light. onCreate inflates the layout, gets or reuses a view model, wires
 * the click handlers, registers observers and then passes the launch intent to the view model.
 * Observers copy the view model's name, location, loading flag, brand profile and device state
 * into the views. The rename dialog and the location result also write straight into the labels.
 * onResume asks the view model to refresh each time the screen comes back to the foreground.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.multideviceinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySbbMultipleDevicesSetupInfoBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import java.util.Locale
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class SBBMultiDeviceSetupInfoActivity :
    AddDeviceActivity(Screens.SBB_MULTI_DEVICE_SETUP_INFO) {

    /**
     * Overridden to false, so this screen turns off the exit confirmation flag it inherits.
     */
    override var shouldShowExitConfirmation: Boolean = false

    companion object {
        /**
         * The flow data travels as a JSON string under the "device_add_flow_data" key, so whatever
         * reads it must use the same key.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            return Intent(context, SBBMultiDeviceSetupInfoActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
            }
        }
    }

    /**
     * NONE means no locking, so the binding must only be touched from the UI thread; the first
     * access inflates the layout.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivitySbbMultipleDevicesSetupInfoBinding.inflate(layoutInflater) }

    private var viewModel: SBBMultiDeviceSetupInfoViewModel? = null

    private var loadingDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setFullScreen()

        // Reuse the shared add-device view model when one is already attached
        val model: BaseViewModel
        // The check compares the classes themselves, so which branch runs depends on the type
        // hierarchy, not on runtime data. In the AddDeviceViewModel case, an attached
        // addBaseViewModel is cast and reused, and the cast throws if it is a different subclass.
        // Otherwise a new model is created and baseSetupWithIntent runs on it once.
        if (AddDeviceViewModel::class.java.isAssignableFrom(SBBMultiDeviceSetupInfoViewModel::class.java)) {
            val existing = addBaseViewModel
            if (existing != null) {
                model = existing as SBBMultiDeviceSetupInfoViewModel
            } else {
                model = ViewModelProvider(this).get(SBBMultiDeviceSetupInfoViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(SBBMultiDeviceSetupInfoViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as SBBMultiDeviceSetupInfoViewModel

        // Views and observers are wired before setupWithIntent, so the view model's first values
        // find handlers already in place.
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        viewModel?.refreshData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the location selection screen
        when (requestCode) {
            // Only LOCATION_SELECTED with a non-null "selected_location" extra changes the label;
            // any other code or missing extra leaves it as it was.
            RequestCodes.SELECT_LOCATION -> {
                when (resultCode) {
                    ResultCodes.LOCATION_SELECTED -> {
                        data?.getStringExtra("selected_location")?.let { location ->
                            binding.locationContentTextView.text = location
                        }
                    }
                }
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.brandAssetsProfileLiveData?.observe(this) { brandAssetsProfile ->
            binding.run {
                // The subtitle is set the same way for every emission; only the banner image
                // depends on a non-null profile.
                bodyTextView.text = getString(
                    R.string.about_your_device_subtitle,
                    getString(R.string.device).lowercase(Locale.getDefault())
                )
                if (brandAssetsProfile != null) {
                    deviceImageView.setImageResource(brandAssetsProfile.bannerResource)
                }
            }
        }
        viewModel?.loadingLiveData?.observe(this) { isLoading ->
            if (isLoading) {
                // Each true value shows a new dialog and stores it here; a false value dismisses
                // the last one stored.
                loadingDialog =
                    AlertDialog.Builder(this, R.style.CustomDialogTheme).progressDialog(R.string.loading)
                        .show()
            } else {
                loadingDialog?.dismiss()
            }
        }
        viewModel?.currentNameLiveData?.observe(this) { name ->
            binding.deviceNameValueTextView.text = name
        }

        viewModel?.currentLocationLiveData?.observe(this) { location ->
            binding.locationContentTextView.text = location
        }

        // A null state throws at the non-null assertion; lightControl is refreshed in place, and
        // it is the same object the light button was set up with.
        viewModel?.deviceStateLiveData?.observe(this) { state ->
            lightControl.refreshState(state!!)
        }
    }

    private fun setupView() {
        title = getString(R.string.device_info)

        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.run {
            lightButton.setup(remoteButton = lightControl)
            lightButton.setOnClickListener {
                AnalyticsHelper.logToggleTapped(command = DeviceActionType.TOGGLE_LIGHT.value)
                // Sends the button's own remoteButton, or lightControl if the button has none.
                viewModel?.onButtonClicked(lightButton.remoteButton ?: lightControl)
            }
            nameConstraintLayout.setOnClickListener {
                AnalyticsHelper.logNameTapped()
                showNameDialog()
            }
            locationConstraintLayout.setOnClickListener {
                AnalyticsHelper.logLocationTapped()
                viewModel?.onLocationFieldClicked(this@SBBMultiDeviceSetupInfoActivity)
            }
        }
    }

    private fun showNameDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).inputField(
            messageRes = R.string.rename_your_device,
            defaultText = binding.deviceNameValueTextView.text?.toString(),
            hint = getString(R.string.name),
            positiveCallback = { inputText ->
                if (!inputText.isNullOrBlank()) {
                    // Null or blank input is ignored. Otherwise the label changes at once and the
                    // view model receives the same text.
                    binding.deviceNameValueTextView.text = inputText
                    viewModel?.onDeviceNameChange(inputText)
                }
            }
        ).setTitle(R.string.device_name).show()
    }

    /**
     * This property initializer runs while the activity is constructed, before onCreate, so
     * setupView can use it even though it is declared further down. Its icon, feedback expression
     * and activated colour configure the light toggle.
     */
    private val lightControl = RemoteButton.fromAction(DeviceActionType.TOGGLE_LIGHT.value).apply {
        iconName = "light_color"
        feedback = "state.light==1"
        activatedColorResource = R.color.marigold
    }
}
