/*
 * Shows the screen that follows a successful fixture commissioning. It displays the fixture
 * address, lets the user copy that address, and offers Done or Add Another. onCreate gets the view
 * model, wires the clicks, registers observers and then hands the intent to the view model. The
 * buttons call into the view model, which replies through LiveData. Each navigation observer
 * closes the add flow and opens the next screen, and the back button is disabled.
 */
package io.brivenia.bondapp.modules.adddevice.addtransformer.commissioningsuccess

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityFixtureCommissioningSuccessBinding
import io.brivenia.bondapp.modules.adddevice.addbridgedevice.setupinfo.BridgeDeviceSetupInfoActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete.SetupCompleteActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

import kotlin.LazyThreadSafetyMode

class FixtureCommissioningSuccessActivity : AddDeviceActivity(Screens.FIXTURE_COMMISSIONING_SUCCESS) {

    /**
     * Assigned once in onCreate. Every use goes through a safe call, so an unset model turns a tap
     * into a no-op.
     */
    private var viewModel: FixtureCommissioningSuccessViewModel? = null

    /**
     * Inflated on first access, which is setContentView in onCreate. NONE skips locking because
     * only the main thread touches it.
     */
    private val binding: ActivityFixtureCommissioningSuccessBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityFixtureCommissioningSuccessBinding.inflate(layoutInflater)
    }

    /**
     * Enabled from construction, and its empty handler consumes every back press. It is registered
     * with this activity as lifecycle owner, so it only applies while this screen is active.
     */
    private val blockBackCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Back navigation is blocked on this screen.
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        onBackPressedDispatcher.addCallback(this, blockBackCallback)

        // Reuse the shared add-device view model if one exists, otherwise create and register a new one
        val model: BaseViewModel
        // The check runs at runtime. It tests whether this screen's view model type is a subclass
        // of AddDeviceViewModel.
        if (AddDeviceViewModel::class.java.isAssignableFrom(FixtureCommissioningSuccessViewModel::class.java)) {
            // If the base activity already holds a shared add-device model, that instance is
            // reused so the flow state carries over.
            val existing = addBaseViewModel
            if (existing != null) {
                model = existing as FixtureCommissioningSuccessViewModel
            } else {
                // Only a newly created model is stored in both base fields and seeded by
                // baseSetupWithIntent. A reused model is not seeded again.
                model = ViewModelProvider(this).get(FixtureCommissioningSuccessViewModel::class.java)
                baseViewModel = model
                val addModel = model as? AddDeviceViewModel
                if (addModel != null) {
                    addBaseViewModel = addModel
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(FixtureCommissioningSuccessViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as FixtureCommissioningSuccessViewModel
        setupView()
        registerObservers()
        // Runs after registerObservers, so the view model's first values arrive at observers that
        // are already attached.
        viewModel?.setupWithIntent(intent)
    }

    private fun setupView() {
        binding.fixtureAddressContainer.setOnClickListener {
            AnalyticsHelper.logFixtureAddressCopyTapped()
            copyFixtureAddressToClipboard()
        }
        binding.doneButton.setOnClickListener {
            AnalyticsHelper.logDoneTapped()
            viewModel?.onDoneTapped()
        }
        binding.addAnotherButton.setOnClickListener {
            AnalyticsHelper.logAddAnotherDeviceTapped()
            viewModel?.onAddAnotherTapped()
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.fixtureAddressDisplayLiveData?.observe(this) { address ->
            binding.fixtureAddressTextView.text = getString(R.string.fixture_address_label, address)
        }

        // The flow is closed first, and then the completion screen starts with the emitted flow
        // data.
        viewModel?.navigateToDoneLiveData?.observe(this) { flowData ->
            val intent = SetupCompleteActivity.buildIntent(this, flowData!!)
            finishAndCloseFlow()
            startActivity(intent)
        }

        viewModel?.navigateToAddAnotherLiveData?.observe(this) { data ->
            val intent = BridgeDeviceSetupInfoActivity.buildIntent(this, data.flowData, data.incrementedName, data.location)
            finishAndCloseFlow()
            startActivity(intent)
        }
    }

    private fun copyFixtureAddressToClipboard() {
        // Nothing is copied until the address LiveData holds a value.
        val address = viewModel?.fixtureAddressDisplayLiveData?.value ?: return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // "Fixture Address" is only the clip's label. The toast tells the user the copy happened.
        clipboard.setPrimaryClip(ClipData.newPlainText("Fixture Address", address))
        Toast.makeText(this, getString(R.string.fixture_address_copied_to_clipboard), Toast.LENGTH_SHORT).show()
    }

    /**
     * Companion object to expose a static method for building the intent.
     */
    companion object {
        fun buildIntent(
            context: Context,
            flowData: DeviceAddFlowData
        ): Intent {
            // The call delegates to the shared add-device intent builder for this activity class.
            return AddDeviceActivity.buildIntent(context, FixtureCommissioningSuccessActivity::class.java, flowData, false)
        }
    }
}
