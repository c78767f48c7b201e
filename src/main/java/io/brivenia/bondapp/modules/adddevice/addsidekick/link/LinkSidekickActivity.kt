/*
 * Drives the screen shown while a sidekick is being linked during the add-device flow. On creation
 * it reuses the shared add-device view model or creates a LinkSidekickViewModel, builds the views,
 * subscribes to the view model's live data, and only then hands it the launching intent. The view
 * model reports the sidekick type, the linking states and the details target. The activity renders
 * these and sends lifecycle, back and cancel events back to it. Success and error states go back
 * to the view model, which picks the next screen.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.link

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.databinding.ActivityLinkSidekickBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.modules.remote.settings.sidekick.logLinkSidekickError
import io.brivenia.bondapp.modules.sidekick.details.SidekickDetailsActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.linkMessageRes
import io.brivenia.bondapp.shared.extensions.linkTitleRes
import io.brivenia.bondapp.shared.extensions.setSidekickLinkingAnimation
import io.brivenia.bondapp.shared.extensions.syncScreenBannerRes
import io.brivenia.bondapp.shared.helpers.BluetoothHelper
import io.brivenia.bondapp.shared.helpers.NativePermissionHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.gone
import io.brivenia.bondcommons.extensions.invisible
import io.brivenia.bondcommons.extensions.visible
import brivenia.io.bondcommons.enums.SidekickType
import io.brivenia.bondapp.shared.constants.ResultCodes

class LinkSidekickActivity : AddDeviceActivity(Screens.LINK_BOND_SIDEKICK) {

    /**
     * Set once in onCreate and kept nullable, so every later use goes through a safe call.
     */
    private var viewModel: LinkSidekickViewModel? = null
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityLinkSidekickBinding.inflate(layoutInflater)
    }
    private var permissionHelper: NativePermissionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the shared add-device view model when one already exists
        val model: BaseViewModel
        // This is true only when LinkSidekickViewModel extends AddDeviceViewModel; in that case a
        // shared model already held by the base activity is cast and reused instead of creating a
        // new one.
        if (AddDeviceViewModel::class.java.isAssignableFrom(LinkSidekickViewModel::class.java)) {
            val addModel = addBaseViewModel
            if (addModel != null) {
                model = addModel as LinkSidekickViewModel
            } else {
                // With no shared model yet, one is created, stored as both base models, and given
                // the intent so it can read the shared flow data.
                model = ViewModelProvider(this).get(LinkSidekickViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(LinkSidekickViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as LinkSidekickViewModel

        setupView()
        registerObservers()

        viewModel?.setupWithIntent(intent)
        permissionHelper = NativePermissionHelper(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass the flow-closing result back to the caller
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode, data)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            BluetoothHelper.onActivityResult(this, requestCode, resultCode)
        }
    }

    /**
     * Back does not finish the screen directly: it asks the view model to cancel pairing, and the
     * screen closes only when the Canceled state arrives.
     */
    override fun onBackPressed() {
        viewModel?.cancelPairing()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume(this, permissionHelper)
    }

    override fun onPause() {
        viewModel?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        BluetoothHelper.clear(this)
        super.onDestroy()
    }

    override fun registerObservers() {
        super.registerObservers()

        // The sidekick type sets the title, animation and body text, and decides whether the
        // cancel button shows; for MATE the button is made invisible.
        viewModel?.sidekickTypeLiveData?.observe(this) {
            setTitle(getString(it!!.linkTitleRes))

            binding.animationView.setSidekickLinkingAnimation(it)
            binding.toolbarLayout.title = getString(it.linkTitleRes)
            binding.bodyTextView.setText(it.linkMessageRes)
            if (it != SidekickType.MATE) {
                binding.bottomButton.visible()
            } else {
                binding.bottomButton.invisible()
            }
            // With a banner resource the device image is shown and the overlay hidden; without one
            // the image is hidden and the overlay shown instead.
            it.syncScreenBannerRes?.let {
                binding.deviceImageView.setImageResource(it)
                binding.deviceImageView.visible()
                binding.overlayView.gone()
            } ?: binding.deviceImageView.gone().also {
                binding.overlayView.visible()
            }
        }

        viewModel?.stateLiveData?.observe(this) {
            it?.let { onStateUpdated(it) }
        }

        // The details screen is opened with the true flag, and then the add flow is closed behind
        // it.
        viewModel?.showSidekickDetailsLiveData?.observe(this) {
            startActivity(
                SidekickDetailsActivity.buildIntent(
                    this,
                    it!!,
                    true
                )
            )
            finishAndCloseFlow()
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        setAppBarStyle(false)

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        // Takes the same cancel path as the back button, and also logs a cancel-tap analytics
        // event.
        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logCancelTapped()
            viewModel?.cancelPairing()
        }
    }

    private fun onStateUpdated(state: LinkSidekickState) {
        // Every state except Canceling clears the loading indicator first; Canceling shows it
        // while the cancel is in progress.
        when (state) {
            is LinkSidekickState.Canceling -> showBaseLoading(true)
            is LinkSidekickState.Canceled -> {
                showBaseLoading(false)
                finish()
            }
            is LinkSidekickState.Learning -> {
                showBaseLoading(false)
                binding.progressTextView.setText(state.progressText)
            }
            is LinkSidekickState.Success -> {
                showBaseLoading(false)
                // The view model uses the new id to decide which screen follows a successful link.
                viewModel?.showNextScreen(state.id, this)
            }
            is LinkSidekickState.Error -> {
                showBaseLoading(false)
                // The error type is logged to analytics before the view model shows its error
                // screen.
                AnalyticsHelper.logLinkSidekickError(state.errorType)
                viewModel?.showErrorScreen(state.errorType, this)
            }
        }
    }

    companion object {
        /**
         * Flow data travels as a JSON string extra, so the caller passes it already serialized.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            return Intent(context, LinkSidekickActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
            }
        }
    }
}
