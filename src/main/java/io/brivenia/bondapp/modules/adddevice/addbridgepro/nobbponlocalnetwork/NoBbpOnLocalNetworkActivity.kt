/*
 * Shows the screen reached when no bridge is found on the local network while adding a device,
 * offering a new search or a switch to Wi-Fi setup. buildIntent stores the flow data as JSON under
 * "device_add_flow_data", and the view model reads it back in setupWithIntent. onCreate gets the
 * view model, passes it the intent and registers observers before the buttons are wired. Each
 * button logs an analytics event and forwards the tap to the view model together with this
 * activity.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgepro.nobbponlocalnetwork

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModelProvider

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityNoBbpOnLocalNetworkBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondapp.shared.constants.ResultCodes

class NoBbpOnLocalNetworkActivity : AddDeviceActivity(Screens.NO_BBP_ON_LOCAL_NETWORK) {
    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            val intent = Intent(context, NoBbpOnLocalNetworkActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            return intent
        }
    }

    private var viewModel: NoBbpOnLocalNetworkViewModel? = null

    private val binding: ActivityNoBbpOnLocalNetworkBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityNoBbpOnLocalNetworkBinding.inflate(
            layoutInflater
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // The result defaults to ResultCodes.CLOSE_FLOW, so the caller receives that code whenever
        // nothing else sets a result.
        setResult(ResultCodes.CLOSE_FLOW)

        val model: BaseViewModel
        // If the screen's view model type is an AddDeviceViewModel, an existing addBaseViewModel
        // is reused, and a newly created one also gets baseSetupWithIntent. Otherwise a fresh
        // instance from ViewModelProvider becomes baseViewModel.
        if (AddDeviceViewModel::class.java.isAssignableFrom(NoBbpOnLocalNetworkViewModel::class.java)) {
            val existing = addBaseViewModel
            if (existing != null) {
                model = existing as NoBbpOnLocalNetworkViewModel
            } else {
                model = ViewModelProvider(this)[NoBbpOnLocalNetworkViewModel::class.java]
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this)[NoBbpOnLocalNetworkViewModel::class.java]
            baseViewModel = model
        }
        // setupWithIntent runs before the buttons are wired because the Wi-Fi handler uses the
        // flow data it loads.
        viewModel = model as NoBbpOnLocalNetworkViewModel
        viewModel?.setupWithIntent(intent)
        registerObservers()

        setupView()
    }

    fun setupView() {
        setFullScreen()

        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.tryAgainButton.setOnClickListener {
            AnalyticsHelper.logTryAgainTapped()
            viewModel?.onTryAgainTapped(this)
        }
        binding.useWifiButton.setOnClickListener {
            AnalyticsHelper.logUseWifiInsteadTapped()
            viewModel?.useWifiTapped(this)
        }
    }

    override fun showBackButton() {
        super.showBackButton()
        // Replaces the default up arrow with a close icon.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
    }

}
