/*
 * Shows an editable device-info screen in the add-device flow, where the user can toggle a light,
 * rename the device and pick its location. onCreate inflates the layout, creates the view model
 * (also stored as the base view model), wires the views, registers observers and only then passes
 * the launching intent to the view model. onResume asks it to refresh. LiveData from the view
 * model drives the text, banner, name, location, light state and loading dialog. User actions flow
 * back through the view model's callbacks, and a picked location returns through onActivityResult.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.multideviceinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySbbMultipleDevicesSetupInfoBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.commons.lists.remotecontrols.pokos.RemoteButton
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondapp.shared.extensions.bannerResource
import java.util.Locale
import brivenia.io.bondcommons.dataclasses.DeviceActionType
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

class SBBMultiDeviceSetupInfoActivity : AddDeviceActivity(Screens.SBB_MULTI_DEVICE_SETUP_INFO) {
    override var shouldShowExitConfirmation = false
    override var showBackAsClose = false

    private var viewModel: SBBMultiDeviceSetupInfoViewModel? = null
    /**
     * Built on first access, which happens in onCreate on the main thread, so no synchronization
     * is requested.
     */
    private val binding: ActivitySbbMultipleDevicesSetupInfoBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySbbMultipleDevicesSetupInfoBinding.inflate(
            layoutInflater
        )
    }

    /**
     * Holds the state of the light toggle. The device-state observer updates it through
     * refreshState. The button is set up from it, and clicks fall back to it when the button holds
     * no remote button of its own.
     */
    private val lightControl = RemoteButton.fromAction(
        DeviceActionType.TOGGLE_LIGHT.value
    ).apply {
        iconName = "light_color"
        feedback = "state.light==1"
        activatedColorResource = R.color.marigold
    }

    /**
     * Keeps the most recent progress dialog so that a later false value from the loading stream
     * can dismiss it.
     */
    private var loadingDialog: AlertDialog? = null

    companion object {
        /**
         * The bond ID is always added; the brand profile and device ID keys are left out of the
         * intent entirely when null.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            brandAssetsProfile: EmbeddedBrandAssetsProfile?,
            deviceID: String?
        ): Intent {
            val intent = Intent(context, SBBMultiDeviceSetupInfoActivity::class.java)
            intent.putExtra("bond_id", bondID)
            brandAssetsProfile?.let {
                intent.putExtra(
                    "embedded_brand_assets_profile",
                    it
                )
            }
            deviceID?.let { intent.putExtra("device_id", it) }
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()
        // The observers and click handlers are in place before setupWithIntent runs, so values the
        // view model derives from the intent reach wired views.
        viewModel = ViewModelProvider(this)[SBBMultiDeviceSetupInfoViewModel::class.java].also {
            baseViewModel = it
        }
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
        // Result of the location picker
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED) {
            val locationName = data?.getStringExtra("selected_location")
            locationName?.let { binding.locationContentTextView.text = it }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // The subtitle is set on every emission, including a null profile, using the word for
        // device lowercased with the default locale. The banner changes only when the profile has
        // a banner resource.
        viewModel?.brandAssetsProfileLiveData?.observe(this) { profile ->
            binding.bodyTextView.text = getString(
                R.string.about_your_device_subtitle,
                getString(R.string.device).lowercase(Locale.getDefault())
            )
            profile?.bannerResource?.let { binding.deviceImageView.setImageResource(it) }
        }

        // True shows a new progress dialog and false dismisses the stored one.
        viewModel?.loadingLiveData?.observe(this) { loading ->
            if (loading) {
                loadingDialog = AlertDialog.Builder(
                    this,
                    R.style.CustomDialogTheme
                ).progressDialog(R.string.loading).show()
            } else {
                loadingDialog?.dismiss()
            }
        }

        viewModel?.currentNameLiveData?.observe(this) {
            binding.deviceNameValueTextView.text = it
        }

        viewModel?.currentLocationLiveData?.observe(this) {
            binding.locationContentTextView.text = it
        }

        viewModel?.deviceStateLiveData?.observe(this) { state ->
            lightControl.refreshState(state)
        }
    }

    private fun setupView() {
        title = getString(R.string.device_info)
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.lightButton.setup(lightControl)
        // Logs the toggle to analytics before passing the button to the view model, which handles
        // the action.
        binding.lightButton.setOnClickListener {
            AnalyticsHelper.logToggleTapped(DeviceActionType.TOGGLE_LIGHT.value)
            viewModel?.onButtonClicked(binding.lightButton.remoteButton ?: lightControl)
        }
        binding.nameConstraintLayout.setOnClickListener {
            AnalyticsHelper.logNameTapped()
            showNameDialog()
        }
        binding.locationConstraintLayout.setOnClickListener {
            AnalyticsHelper.logLocationTapped()
            viewModel?.onLocationFieldClicked(this)
        }
    }

    /**
     * Pre-fills the dialog with the currently shown name. Null or blank input is discarded. Any
     * other text updates the label at once and is then passed to the view model.
     */
    private fun showNameDialog() {
        this.let {
            MaterialAlertDialogBuilder(it, R.style.CustomDialogTheme).inputField(
                R.string.rename_your_device,
                binding.deviceNameValueTextView.text?.toString(),
                getString(R.string.name),
                { text ->
                    if (!text.isNullOrBlank()) {
                        binding.deviceNameValueTextView.text = text
                        viewModel?.onDeviceNameChange(text)
                    }
                }
            ).setTitle(R.string.device_name).show()
        }
    }
}
