/*
 * Links a sidekick device. The screen hands its intent (bond and device ids) to
 * LinkSidekickDeviceViewModel, starts pairing and renders each LinkSidekickDeviceState the view
 * model publishes. Learning shows progress text, Success and Error each open their result screen
 * once, and Canceled closes the screen. A resultShown flag, kept in the saved instance state,
 * stops a re-delivered Success or Error from opening its result screen twice. A CLOSE_FLOW result
 * is passed straight back to this screen's caller.
 */
package io.brivenia.bondapp.modules.remote.settings.sidekick.link

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityLinkSidekickBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.setuperror.SetupErrorType
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.remote.settings.sidekick.logLinkSidekickError
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.SidekickButton
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.setSidekickHoldAnimation
import brivenia.io.bondcommons.enums.SidekickType
import io.brivenia.bondapp.shared.constants.ResultCodes

class LinkSidekickDeviceActivity : BaseActivity(Screens.LINK_SIDEKICK) {

    /**
     * Set in onCreate; every use goes through ?., so a call before then does nothing.
     */
    private var viewModel: LinkSidekickDeviceViewModel? = null

    /**
     * True once the current Success or Error has opened its result screen; Learning and a fresh
     * association in onCreate reset it.
     */
    private var resultShown = false

    private val binding: ActivityLinkSidekickBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityLinkSidekickBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // ViewModelProvider returns the same view model across configuration changes, so its state
        // survives recreation; it is also assigned to baseViewModel.
        viewModel =
            ViewModelProvider(this).get(LinkSidekickDeviceViewModel::class.java).apply {
                baseViewModel = this
            }
        // Restored before observers register, because LiveData replays its latest value to a new
        // observer and the flag must already block a repeated result screen.
        resultShown = savedInstanceState?.getBoolean(KEY_RESULT_SHOWN) ?: false
        setupView()
        registerObservers()
        // The intent is handed over before pairing starts, so the view model has the bond and
        // device ids first.
        // A view model that already holds a state kept its association through recreation.
        if (viewModel?.stateLiveData?.value == null) {
            // A new association: a flag saved by an ended process belongs to the old one.
            resultShown = false
            viewModel?.setupWithIntent(intent)
            viewModel?.startPairing()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_RESULT_SHOWN, resultShown)
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.stateLiveData?.observe(this) { state -> state?.let { onStateUpdated(it) } }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.animationView.setSidekickHoldAnimation(SidekickButton.ONE, SidekickType.SHADES)
        binding.bottomButton.setText(R.string.cancel)
        // Cancel only logs the tap and asks the view model to cancel; the screen closes when
        // Canceled arrives.
        binding.bottomButton.setOnClickListener {
            AnalyticsHelper.logCancelTapped()
            viewModel?.cancelPairing()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This result code is handed straight back to the caller
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            this.setResult(resultCode, data)
            this.finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onStateUpdated(state: LinkSidekickDeviceState) {
        when (state) {
            is LinkSidekickDeviceState.Cancelling -> showBaseLoading(true)
            is LinkSidekickDeviceState.Learning -> {
                showBaseLoading(false)
                resultShown = false
                binding.progressTextView.text = state.progressText
            }
            is LinkSidekickDeviceState.Success -> {
                showBaseLoading(false)
                // After rotation on the success screen, Success is redelivered with resultShown
                // restored as true, so the success screen is not opened again.
                if (!resultShown) {
                    resultShown = true
                    viewModel?.showSuccessScreen(state.sidekick, this)
                }
            }
            is LinkSidekickDeviceState.Error -> {
                showBaseLoading(false)
                if (!resultShown) {
                    resultShown = true
                    // Logged as UNKNOWN because Error carries no detail.
                    AnalyticsHelper.logLinkSidekickError(SetupErrorType.UNKNOWN)
                    viewModel?.showErrorScreen(this)
                }
            }
            is LinkSidekickDeviceState.Canceled -> finish()
        }
    }

    companion object {

        private const val KEY_RESULT_SHOWN = "result_shown"

        /**
         * Stores the ids under bond_id and device_id; onCreate passes this intent to
         * setupWithIntent.
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String): Intent =
            Intent(context, LinkSidekickDeviceActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("device_id", deviceID)
            }
    }
}
