/*
 * Hosts the add-device step where the app authenticates with a Bond device. The view model, set up
 * from the launching intent, drives the screen through LiveData streams: the brand banner, the
 * per-step screen state (title, body and animation), the authentication result and a flag for the
 * disconnect-required dialog. nextStepShown makes sure each authentication advances only once. It
 * is cleared in every onResume and set when the first positive result calls showNextStep.
 * buildIntent serialises the flow data to JSON under the device_add_flow_data extra.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.authconnection

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAuthConnectionBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.extensions.setAndPlayAnimation
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.extensions.visible

/**
 * Activity module & flow controller for screen where app
 * pairs with a supported Bond device.
 */
class AuthConnectionActivity : AddDeviceActivity(Screens.SBB_AUTH_CONNECTION) {

    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityAuthConnectionBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in onCreate before the view is set up or any observer is registered. All later
     * calls go through ?..
     */
    private var viewModel: AuthConnectionViewModel? = null
    /**
     * Keeps the most recently shown dialog, so that a false value from
     * showDisconnectRequiredLiveData can dismiss it.
     */
    private var disconnectDialog: AlertDialog? = null
    /**
     * True once showNextStep has been called for the current authentication attempt.
     */
    private var nextStepShown = false

    override var shouldShowExitConfirmation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to false on a first launch, when there is no saved bundle.
        nextStepShown = savedInstanceState?.getBoolean(KEY_NEXT_STEP_SHOWN) ?: false
        setContentView(binding.root)
        setFullScreen()

        // Must be obtained before setupView and registerObservers, because the help button handler
        // and every observer use it.
        viewModel = getViewModel<AuthConnectionViewModel>()

        setupView()
        // Observers are registered before setupWithIntent, so the values it publishes have
        // listeners attached.
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // onResume starts a new authentication, whose result may advance again
        nextStepShown = false
        viewModel?.onResume(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_NEXT_STEP_SHOWN, nextStepShown)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()

        // Starts the layout's default animation until a screen state supplies another one.
        binding.unlockDeviceAnimationView.playAnimation()

        setTitle(getString(R.string.grab_your_remote_control))
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.getHelpButton.setOnClickListener {
            AnalyticsHelper.logGetHelpTapped()
            viewModel?.getHelpTapped()
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.brandAssetsProfileLiveData?.observe(
            this,
            { brandAssetsProfile ->
                binding.deviceImageView.setImageResource(brandAssetsProfile!!.bannerResource)
            },
        )

        viewModel?.screenStateLiveData?.observe(this, { screenState ->
            showDeviceView(screenState!!)
        })

        // A null value is treated as not authenticated.
        viewModel?.deviceAuthenticatedLiveData?.observe(this, { authenticated ->
            deviceAuthenticated(authenticated == true)
        })

        viewModel?.showDisconnectRequiredLiveData?.observe(this, { shouldShow ->
            if (shouldShow) {
                showDisconnectRequiredAlert()
            } else {
                // Dismisses the dialog if one exists. With no dialog this does nothing.
                disconnectDialog?.dismiss()
            }
        })
    }

    /**
     * Each state supplies a title and subtitle as string resources, plus an optional animation
     * name. A null name keeps the animation that is already playing.
     */
    private fun showDeviceView(state: AuthConnectionViewModel.AuthConnectionState) {
        val title = this.getString(state.titleRes)
        setupToolbar(title)

        // Expands the app bar with animation so the new title is visible even if the user had
        // scrolled it away.
        binding.appBar.setExpanded(true, true)

        binding.bodyTextView.text = this.getString(state.subtitleRes)
        state.animationName?.let { animationName ->
            binding.unlockDeviceAnimationView.setAndPlayAnimation(animationName, 0.75f)
        }
        // Reveals the content once the first screen state has filled it.
        binding.contentContainer.visible()
    }

    /**
     * The action bar and back button are re-applied after each title change.
     */
    private fun setupToolbar(title: String) {
        setTitle(title)
        setSupportActionBar(binding.toolbar)
        showBackButton()
    }

    private fun showDisconnectRequiredAlert() {
        // Every call builds a new dialog and replaces the stored reference.
        disconnectDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.exit_setup)
            .setMessage(R.string.get_help_disconnect_required_message)
            .setPositiveButton(R.string.yes) { dialog, which ->
                AnalyticsHelper.logExitSetupToZendeskConfirmTapped()
                dialog.dismiss()
                // Only the Yes path hands off to the view model. No just closes the dialog.
                viewModel?.confirmGetHelpTapped(this)
            }
            .setNegativeButton(R.string.no) { dialog, which ->
                AnalyticsHelper.logExitSetupToZendeskCancelTapped()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Sequence example: a true value calls showNextStep once, and a second true is ignored. A
     * false value re-arms the guard, so the next true advances again.
     */
    private fun deviceAuthenticated(authenticated: Boolean) {
        if (!authenticated) {
            nextStepShown = false
        } else if (!nextStepShown) {
            nextStepShown = true
            viewModel?.showNextStep(this)
        }
    }

    companion object {
        private const val KEY_NEXT_STEP_SHOWN = "next_step_shown"

        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            val intent = Intent(context, AuthConnectionActivity::class.java)
            // The flow data travels as a JSON string, not as a Parcelable.
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            return intent
        }
    }
}
