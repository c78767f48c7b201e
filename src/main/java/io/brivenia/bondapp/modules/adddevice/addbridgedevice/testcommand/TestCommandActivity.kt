/*
 * Runs the add-device step where the user tries a single remote command and then either accepts it
 * or records it again. buildIntent packs the flow data and the command as JSON, plus an optional
 * frequency, into the intent extras. onCreate gets a view model, passes it the intent, and only
 * then wires the clicks and LiveData observers. The view model decides what the screen shows. The
 * activity renders that state and forwards taps back to the view model.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.testcommand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityTestCommandBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.views.RemoteControlButton
import io.brivenia.bondcommons.extensions.visible

import brivenia.io.bondcommons.dataclasses.DeviceCommand
import brivenia.io.bondcommons.enums.DeviceType

class TestCommandActivity : AddDeviceActivity(Screens.BRIDGE_DEVICE_TEST_COMMAND) {
    private var loadingDialog: AlertDialog? = null
    /**
     * The exit confirmation is turned off. Back presses go through onBackPressed below instead.
     */
    override var shouldShowExitConfirmation = false
    private var viewModel: TestCommandViewModel? = null
    /**
     * NONE skips locking because the binding is only touched on the main thread. It is first
     * inflated by setContentView in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityTestCommandBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Reuse the add-flow view model if one exists, otherwise create and set it up
        val model: BaseViewModel
        // This check only asks whether TestCommandViewModel subclasses AddDeviceViewModel. The
        // answer is fixed for the class, so only one branch ever runs.
        if (AddDeviceViewModel::class.java.isAssignableFrom(TestCommandViewModel::class.java)) {
            val existing = addBaseViewModel
            if (existing != null) {
                // The shared add-flow model is reused here. It must already be a
                // TestCommandViewModel, or this cast throws.
                model = existing as TestCommandViewModel
            } else {
                model = ViewModelProvider(this).get(TestCommandViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    // Base intent setup runs only for a freshly created model, so a reused one
                    // keeps its existing flow state.
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(TestCommandViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as TestCommandViewModel
        // The model reads the intent before the observers are registered, so the first values they
        // receive already reflect the extras.
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    override fun onBackPressed() {
        AnalyticsHelper.logCloseTapped()
        // Back is treated like tapping yes rather than leaving the screen.
        viewModel?.yesButtonClicked(this)
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        title = getString(R.string.test_the_command)

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        binding.remoteControlButton.setOnClickListener {
            (it as? RemoteControlButton)?.remoteButton?.let {
                viewModel?.onButtonClicked(it)
            }
        }
        binding.yesButton.setOnClickListener {
            AnalyticsHelper.logYesItWorksTapped()
            viewModel?.yesButtonClicked(this)
        }
        binding.recordAgainButton.setOnClickListener {
            AnalyticsHelper.logRecordAgainTapped()
            viewModel?.recordAgainButtonClicked(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.deviceTypeLiveData?.observe(this, {
            binding.deviceImageView.setImageResource((it ?: DeviceType.GENERIC).bannerImageResource)
        })
        viewModel?.remoteButtonLiveData?.observe(this, {
            // The posted button must be non-null. Its name doubles as the action label.
            binding.remoteControlButton.setup(it!!)
            binding.actionTextView.text = it.name
        })
        viewModel?.frequencyMHzLiveData?.observe(this, {
            // The frequency line appears only when the view model posts a frequency.
            binding.frequencyValueTextView.visible()
            binding.frequencyValueTextView.text = getString(R.string.carrier_frequency_mhz, it.toString())
        })
        viewModel?.testedLiveData?.observe(this, {
            // Both a null and a false value hide the buttons. INVISIBLE keeps their layout space,
            // so the screen does not shift once the command is tested.
            binding.yesButton.visibility = if(it == true) View.VISIBLE else View.INVISIBLE
            binding.recordAgainButton.visibility = if(it == true) View.VISIBLE else View.INVISIBLE
        })
        viewModel?.loadingLiveData?.observe(this, {
            if(it == true){
                // Each true value builds and shows a new dialog and keeps only the latest
                // reference. A false value dismisses that one.
                loadingDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                    .progressDialog(R.string.loading)
                    .show()
            }
            else{
                loadingDialog?.dismiss()
            }
        })
    }

    companion object{
        /**
         * These extra keys must match the ones the view model reads. The frequency extra is left
         * out when it is null.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, deviceCommand: DeviceCommand, frequency: Int?) : Intent{
            val intent = Intent(context, TestCommandActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("device_command", deviceCommand.toJsonString())
            frequency?.let { intent.putExtra("frequency", it) }
            return intent
        }
    }
}
