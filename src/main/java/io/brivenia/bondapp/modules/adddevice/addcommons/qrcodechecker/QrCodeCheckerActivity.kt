/*
 * Shows the result of checking a QR code inside the add-device flow, and lets the user act on it
 * with up to two buttons. buildIntent carries the flow data as JSON. onCreate gets or reuses the
 * view model, runs its intent setup, wires the buttons to it, then starts observing its state.
 * Each state update switches the screen between a loading view and a result view built from string
 * and image resources. Any result coming back from a child activity closes the whole flow.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.qrcodechecker

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.databinding.ActivityQrCodeCheckerBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

class QrCodeCheckerActivity : AddDeviceActivity(Screens.QR_CODE_CHECKER) {

    companion object {
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData
        ): Intent {
            return Intent(context, QrCodeCheckerActivity::class.java).apply {
                // Flow data is passed as a JSON string under this key, so the receiving side must
                // parse it back.
                putExtra("device_add_flow_data", flowData.toJsonString())
            }
        }
    }

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityQrCodeCheckerBinding.inflate(layoutInflater) }

    private var viewModel: QrCodeCheckerViewModel? = null

    override var showBackAsClose: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        val model: BaseViewModel = when {
            // This class check gives the same answer on every run, so only one branch is ever
            // taken. If addBaseViewModel is already set, it is reused as is, and
            // baseSetupWithIntent is not called again here.
            AddDeviceViewModel::class.java.isAssignableFrom(QrCodeCheckerViewModel::class.java) -> {
                if (addBaseViewModel != null) {
                    addBaseViewModel as QrCodeCheckerViewModel
                } else {
                    val created = ViewModelProvider(this)[QrCodeCheckerViewModel::class.java]
                    baseViewModel = created
                    addBaseViewModel = created as? AddDeviceViewModel
                    // Base setup runs before the screen-specific setupWithIntent below, so the
                    // specific setup sees base state already in place.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                    created
                }
            }
            else -> {
                ViewModelProvider(this)[QrCodeCheckerViewModel::class.java].also { baseViewModel = it }
            }
        }
        viewModel = model as QrCodeCheckerViewModel
        // Setup runs before registerObservers, but nothing is lost, because LiveData hands its
        // latest value to a new observer once the activity is started.
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        // The toolbar shows no title text; the title is shown by titleTextView instead.
        title = null

        binding.primaryButton.setOnClickListener {
            viewModel?.onPrimaryButtonClicked(this)
        }

        binding.secondaryButton.setOnClickListener {
            viewModel?.onSecondaryButtonClicked(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.qrCodeCheckerStateLiveData?.observe(this, { qrCodeCheckerState ->
            qrCodeCheckerState?.let { state ->
                binding.progressView.apply {
                    // showLoading splits the screen. When true, the progress bar and message are
                    // visible. When false, the error image, title and subtitle are visible and the
                    // message is hidden.
                    visibility = if (state.showLoading) View.VISIBLE else View.GONE
                    isIndeterminate = state.showLoading
                }
                binding.errorImageView.visibility = if (!state.showLoading) View.VISIBLE else View.GONE
                binding.errorImageView.setImageResource(state.imageResID)
                binding.messageTextView.visibility = if (state.showLoading) View.VISIBLE else View.GONE
                // If deviceResID is set, the device string is formatted into the message as its
                // argument. If messageResID is null, the text is cleared.
                binding.messageTextView.text = state.messageResID?.let { messageRes ->
                    state.deviceResID?.let { deviceRes ->
                        getString(messageRes, getString(deviceRes))
                    } ?: getString(messageRes)
                }
                binding.titleTextView.visibility = if (!state.showLoading) View.VISIBLE else View.GONE
                binding.titleTextView.text = state.titleResID?.let { getString(it) }
                binding.subtitleTextView.visibility = if (!state.showLoading) View.VISIBLE else View.GONE
                binding.subtitleTextView.text = state.subtitleResID?.let { getString(it) }
                // A button is visible only when its text resource is non-null; otherwise it is
                // GONE and its click listener cannot fire.
                state.primaryButtonTextRes?.run {
                    binding.primaryButton.text = getString(this)
                    binding.primaryButton.visibility = View.VISIBLE
                } ?: run {
                    binding.primaryButton.visibility = View.GONE
                }
                state.secondaryButtonTextRes?.run {
                    binding.secondaryButton.text = getString(this)
                    binding.secondaryButton.visibility = View.VISIBLE
                } ?: run {
                    binding.secondaryButton.visibility = View.GONE
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every returned result ends the flow, whatever the request code, result code or data.
        finishAndCloseFlow()
    }
}
