/*
 * Drives the first screen of the SBB add-device flow: it inflates its layout, binds a view model,
 * wires the buttons, registers observers and only then asks the view model to start with the
 * launching intent. The view model's screen state picks one of two layouts: a mate layout with a
 * welcome image, or a generic layout with a manufacturer logo and an optional cancel button.
 * Loading changes open or dismiss a progress dialog. The authentication result sends the user to
 * either the test screen or the confirm screen.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.devicesetupstart

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySbbSetupStartBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.visible

class SBBDeviceSetupStartActivity :
    AddDeviceActivity(Screens.SBB_SETUP_START) {

    companion object {
        /**
         * The flow data travels as a JSON string under "device_add_flow_data", and the AP flag
         * goes under "requires_ap_connection", defaulting to true when the caller omits it.
         */
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData,
            requiresAPConnection: Boolean = true
        ): Intent = Intent(context, SBBDeviceSetupStartActivity::class.java).apply {
            putExtra("device_add_flow_data", flowData.toJsonString())
            putExtra("requires_ap_connection", requiresAPConnection)
        }
    }

    private var loadingDialog: AlertDialog? = null
    private val binding: ActivitySbbSetupStartBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySbbSetupStartBinding.inflate(layoutInflater)
    }

    private var viewModel: SBBDeviceSetupStartViewModel? = null

    override var shouldShowExitConfirmation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()

        // Bind View Model, reusing the add-device view model when one already exists
        val model: BaseViewModel
        // Both classes here are fixed at compile time, so every launch takes the same branch. In
        // the first branch an existing addBaseViewModel is reused. Otherwise a new model is
        // created, stored as both baseViewModel and addBaseViewModel, and given
        // baseSetupWithIntent once.
        if (AddDeviceViewModel::class.java.isAssignableFrom(SBBDeviceSetupStartViewModel::class.java)) {
            if (addBaseViewModel != null) {
                model = addBaseViewModel as SBBDeviceSetupStartViewModel
            } else {
                model = ViewModelProvider(this).get(SBBDeviceSetupStartViewModel::class.java)
                baseViewModel = model
                val addModel = model as? AddDeviceViewModel
                if (addModel != null) {
                    addBaseViewModel = addModel
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(SBBDeviceSetupStartViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as SBBDeviceSetupStartViewModel

        // Views and observers are set up before setupWithIntent, so the first state the view model
        // emits finds the bindings ready.
        setupView()
        registerObservers()

        // Trigger ViewModel to start the flow
        viewModel?.setupWithIntent(intent)
    }

    /**
     * Back does not finish the activity; it logs the tap and routes through the exit dialog
     * instead.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logCloseTapped()
        showExitFlowDialog()
    }

    private fun setupView() {
        title = null
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // The up indicator is swapped for a close icon, matching the back behaviour of asking
        // before leaving the flow.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)

        binding.nextButton.setOnClickListener {
            AnalyticsHelper.logNextTapped()
            viewModel?.onContinueTapped(this)
        }

        binding.cancelButton.setOnClickListener {
            AnalyticsHelper.logCancelSetupTapped()
            viewModel?.onCancelSetupTapped(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // Each emitted state rewrites the title, body and next-button text, then switches the
        // whole layout on isMate.
        viewModel?.screenStateLiveData?.observe(this) { state ->
            binding.titleTextView.setText(state.title)
            binding.bodyTextView.setText(state.subtitle)
            binding.nextButton.setText(state.nextButtonText)

            if (state.isMate) {
                configureForMate(state.welcomeImageRes)
            } else {
                configureForGenericDevice(state.logoResource, state.cancelButtonText)
            }
        }

        viewModel?.showLoadingLiveData?.observe(this) { isLoading ->
            if (isLoading) {
                // Each true value builds and shows a new dialog and keeps it in loadingDialog; a
                // false value dismisses only the dialog held there.
                loadingDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                    .progressDialog(R.string.loading)
                    .show()
            } else {
                loadingDialog?.dismiss()
            }
        }

        // The flag chooses the next screen: true goes to the test-device screen, false to the
        // confirm-device screen.
        viewModel?.deviceAuthenticatedLiveData?.observe(this) { isSecured ->
            if (isSecured) {
                viewModel?.showTestDeviceScreen(this)
            } else {
                viewModel?.showConfirmDeviceScreen(this)
            }
        }
    }

    /**
     * The mate layout hides the spacer, the logo and the cancel button. The welcome image appears
     * only when a resource is given and is hidden when it is null.
     */
    private fun configureForMate(imageRes: Int?) {
        binding.topEmptyView.gone()
        binding.manufacturerImageView.gone()

        if (imageRes != null) {
            binding.welcomeImageView.setImageResource(imageRes)
            binding.welcomeImageView.visible()
        } else {
            binding.welcomeImageView.gone()
        }
        binding.cancelButton.gone()
    }

    /**
     * The generic layout always shows the spacer and logo view, even when logoRes is null. The
     * cancel button appears with the given text only when cancelText is not null.
     */
    private fun configureForGenericDevice(logoRes: Int?, cancelText: String?) {
        binding.topEmptyView.visible()
        binding.manufacturerImageView.setImageResource(logoRes)
        binding.manufacturerImageView.visible()

        if (cancelText != null) {
            binding.cancelButton.text = cancelText
            binding.cancelButton.visible()
        } else {
            binding.cancelButton.gone()
        }
    }
}
