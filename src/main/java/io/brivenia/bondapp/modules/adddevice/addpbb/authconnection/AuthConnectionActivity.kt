/*
 * Shows the step where the user grabs their remote, with an animated power button and the device
 * banner, and moves on once the view model reports that the device is authenticated. onCreate
 * builds the view model, hands it to the base activity, wires up the views and observers, and then
 * feeds the view model the launch intent; onResume restarts its observing. Three LiveData streams
 * drive the screen: the brand profile sets the banner image, authentication triggers the next
 * step, and a disconnect flag shows or dismisses the exit dialog.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.authconnection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAuthConnectionBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondapp.shared.extensions.bannerResource

class AuthConnectionActivity : AddDeviceActivity(Screens.PBB_AUTH_CONNECTION) {

    /**
     * Inflated on first use, in setContentView; it has no locking because it is only touched on
     * the main thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityAuthConnectionBinding.inflate(layoutInflater)
    }

    private var viewModel: AuthConnectionViewModel? = null

    private var disconnectDialog: AlertDialog? = null

    override var shouldShowExitConfirmation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()

        // Shared with the base activity through baseViewModel before setupView and
        // registerObservers run, so both find it already set.
        viewModel = ViewModelProvider(this)
            .get(AuthConnectionViewModel::class.java)
            .also { baseViewModel = it }

        setupView()
        registerObservers()

        // Runs last, after the observers are attached; the intent carries the extras written by
        // buildIntent.
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, not just the first, so observation restarts each time the screen
        // returns to the foreground.
        viewModel?.startObserving(this)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        binding.remotePowerButtonView.startAnimatingPowerButton()
        title = getString(R.string.grab_your_remote_control)
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.getHelpButton.setOnClickListener {
            AnalyticsHelper.logGetHelpTapped()
            viewModel?.getHelpTapped()
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.brandAssetsProfileLiveData?.observe(this) { profile ->
            binding.deviceImageView.setImageResource(profile.bannerResource)
        }

        viewModel?.deviceAuthenticatedLiveData?.observe(this) {
            // A null value counts as not authenticated.
            deviceAuthenticated(it == true)
        }

        // Show the exit prompt while a disconnect is required, dismiss it otherwise
        viewModel?.showDisconnectRequiredLiveData?.observe(this) {
            if (it) showDisconnectRequiredAlert()
            else disconnectDialog?.dismiss()
        }
    }

    private fun showDisconnectRequiredAlert() {
        // Each call replaces the stored reference, so the observer can dismiss only the most
        // recent dialog.
        disconnectDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.exit_setup)
            .setMessage(R.string.get_help_disconnect_required_message)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                AnalyticsHelper.logExitSetupToZendeskConfirmTapped()
                dialog.dismiss()
                // The dialog is dismissed first, and then the view model is asked to continue to
                // help using this activity.
                viewModel?.confirmGetHelpTapped(this)
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                AnalyticsHelper.logExitSetupToZendeskCancelTapped()
                dialog.dismiss()
            }
            .show()
    }

    private fun deviceAuthenticated(authenticated: Boolean) {
        if (authenticated) viewModel?.showNextStep(this)
    }

    companion object {
        fun buildIntent(
            context: Context,
            bondID: String?,
            brandAssetsProfile: EmbeddedBrandAssetsProfile?
        ) = Intent(context, AuthConnectionActivity::class.java).apply {
            // Either value may be null, because both parameters are nullable.
            putExtra("bond_id", bondID)
            putExtra("embedded_brand_assets_profile", brandAssetsProfile)
        }
    }
}
