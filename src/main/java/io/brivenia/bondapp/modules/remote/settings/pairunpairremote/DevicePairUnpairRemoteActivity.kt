/*
 * Screen for pairing or unpairing a remote with a device, opened through buildIntent with the bond
 * ID, device ID and device type as extras. onCreate inflates the layout, obtains the view model,
 * hands it the launching intent, wires the buttons and then subscribes to its LiveData. Button
 * taps are forwarded to the view model, and its LiveData drives the prompt visibility, the
 * progress bar and all instruction texts. A CLOSE_FLOW result, from a child screen or the back
 * button, ends this screen and is reported to the caller.
 */
package io.brivenia.bondapp.modules.remote.settings.pairunpairremote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityShadesPairUnpairRemoteBinding
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DevicePairingAssets
import brivenia.io.bondcommons.enums.DeviceType
import io.brivenia.bondapp.shared.constants.ResultCodes

class DevicePairUnpairRemoteActivity : BaseActivity(Screens.DEVICE_PAIR_UNPAIR_REMOTE) {

    companion object {
        /**
         * The returned intent is what onCreate later passes to setupWithIntent.
         */
        fun buildIntent(context: Context, bondID: String, deviceID: String, deviceType: DeviceType): Intent {
            return Intent(context, DevicePairUnpairRemoteActivity::class.java).apply {
                putExtra("bond_id", bondID)
                putExtra("device_id", deviceID)
                putExtra("device_type", deviceType)
            }
        }
    }

    /**
     * NONE skips locking because the binding is only touched from Activity callbacks on the main
     * thread; it is first inflated by setContentView.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityShadesPairUnpairRemoteBinding.inflate(layoutInflater)
    }
    private var viewModel: DevicePairUnpairRemoteViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The cast below holds because the provider was asked for this exact class.
        baseViewModel = ViewModelProvider(this)[DevicePairUnpairRemoteViewModel::class.java]
        viewModel = baseViewModel as DevicePairUnpairRemoteViewModel
        // The view model gets the intent before any click listener or observer is attached.
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 676: the user left the flow, pass it on to the caller
        if (resultCode == ResultCodes.CLOSE_FLOW) {
            setResult(resultCode, data)
            finish()
        } else {
            // Any other result code goes to the default handling and leaves this screen open.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.pairUnpairButton.setOnClickListener {
            AnalyticsHelper.logActionButtonTapped("Pair", "")
            viewModel?.pairButtonTapped()
        }
        binding.pairingPositiveButton.setOnClickListener {
            viewModel?.nextButtonTapped(this)
        }
        binding.pairingHelpButton.setOnClickListener {
            viewModel?.jogFailedTapped(this)
        }
    }

    /**
     * Back is treated as leaving the whole flow, so the caller gets the same code as when a child
     * screen closes.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logCloseTapped()
        setResult(ResultCodes.CLOSE_FLOW)
        finish()
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.continueVisibleLiveData?.observe(this) {
            // A null value counts as hidden, and INVISIBLE keeps the space so the layout does not
            // jump.
            val visibility = if (it == true) View.VISIBLE else View.INVISIBLE
            binding.pairingQuestionTextView.visibility = visibility
            binding.pairingPositiveButton.visibility = visibility
            binding.pairingHelpButton.visibility = visibility
        }
        viewModel?.commandLoadingLiveData?.observe(this) {
            if (it == true) {
                binding.progressBar.isIndeterminate = true
            } else {
                binding.progressBar.isIndeterminate = false
                binding.progressBar.progress = binding.progressBar.max
            }
        }
        viewModel?.pairingAssetsLiveData?.observe(this) { updatePairingAssets(it) }
    }

    /**
     * Every visible string is replaced at once from a single assets object.
     */
    private fun updatePairingAssets(pairingAssets: DevicePairingAssets) {
        binding.pairingInstructionsTextView.text = pairingAssets.pairingText
        binding.pairingQuestionTextView.text = pairingAssets.pairingQuestion
        binding.pairingPositiveButton.text = pairingAssets.pairingPositiveAnswer
        binding.pairingHelpButton.text = pairingAssets.pairingHelpText
    }

}
