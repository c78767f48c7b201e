/*
 * Shows the weather sensor's simulate-trigger step of the add-device flow: the activity gets its
 * view model, hands it the launch intent, and redraws the title, texts and one big button whenever
 * the view model's state changes. buildIntent packs the flow data as JSON and the threshold type
 * as its event string, and SimulateTriggerViewModel.setupWithIntent reads them back under the same
 * keys. Taps on the button go to simulateTrigger, and the link in the header text goes to
 * onLearnMoreTapped.
 */
package io.brivenia.bondapp.modules.adddevice.addsidekick.weathersensor.simulatetrigger

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySimulateTriggerBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.getNameRes
import io.brivenia.bondapp.shared.extensions.getText
import io.brivenia.bondapp.shared.helpers.LinkHelper
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import brivenia.io.bondcommons.enums.ThresholdType

class SimulateTriggerActivity : AddDeviceActivity(Screens.SIMULATE_TRIGGER) {

    companion object {
        /**
         * The extra keys must match the ones setupWithIntent reads; the threshold type travels as
         * its event string and is turned back into a ThresholdType there.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, thresholdType: ThresholdType): Intent {
            return Intent(context, SimulateTriggerActivity::class.java).apply {
                putExtra("device_add_flow_data", flowData.toJsonString())
                putExtra("event", thresholdType.event)
            }
        }
    }

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivitySimulateTriggerBinding.inflate(layoutInflater) }

    lateinit var viewModel: SimulateTriggerViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // Reuse the shared add-device view model when the type allows it
        val model: BaseViewModel
        // The branch taken depends only on whether SimulateTriggerViewModel is a subtype of
        // AddDeviceViewModel; in the else branch a provider-scoped instance is created and stored
        // as baseViewModel.
        if (AddDeviceViewModel::class.java.isAssignableFrom(SimulateTriggerViewModel::class.java)) {
            val addModel = addBaseViewModel
            if (addModel != null) {
                model = addModel as SimulateTriggerViewModel
            } else {
                model = ViewModelProvider(this).get(SimulateTriggerViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(SimulateTriggerViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as SimulateTriggerViewModel

        setupView()
        registerObservers()
        // Runs after the observer is registered; a valid intent sets stateLiveData, which triggers
        // reloadItems.
        viewModel.setupWithIntent(intent)
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel.stateLiveData.observe(this) { state ->
            reloadItems(state)
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
    }

    private fun reloadItems(state: SimulateTriggerViewModel.State) {
        val name = getString(state.thresholdType.getNameRes())
        title = getString(R.string.test_x_trigger, name)

        binding.headerTextView.text = getText(R.string.simulate_x_trigger_description, name).apply {
            // LinkHelper.callback is a single shared property, so each reload replaces whatever
            // callback was set before with one bound to this activity.
            LinkHelper.callback = {
                AnalyticsHelper.logWeatherSensorSimulateTriggerLearnMoreTapped()
                viewModel.onLearnMoreTapped(this@SimulateTriggerActivity)
            }
            binding.headerTextView.movementMethod = LinkHelper
        }
        binding.actionTextView.text = getText(R.string.simulate_x_trigger, name)

        binding.remoteControlButton.also { button ->
            button.setup(state.remoteButton)
            button.updateAnimationColor = true

            // Every tap is forwarded; simulateTrigger itself ignores taps while a request is
            // loading or the button is active.
            button.setOnClickListener {
                viewModel.simulateTrigger()
            }
        }
    }

}
