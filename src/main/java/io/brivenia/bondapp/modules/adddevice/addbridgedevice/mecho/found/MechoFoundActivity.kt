/*
 * Shows the UID of a motor found during the add-device flow, and lets the user either go on to
 * test remote commands or retry pairing. onCreate inflates the layout and gets a
 * MechoFoundViewModel, reusing the flow's shared add view model when one exists. It then hands the
 * intent to that model before setupView and registerObservers run, since both read viewModel.
 * Button taps and the back press log an analytics event and then pass the activity to the view
 * model, which decides where to go next.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.mecho.found

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityMechoFoundBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.AnalyticsEventTypes
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import kotlin.LazyThreadSafetyMode

class MechoFoundActivity : AddDeviceActivity(Screens.MECHO_FOUND) {
    private val binding: ActivityMechoFoundBinding by lazy(LazyThreadSafetyMode.NONE) { ActivityMechoFoundBinding.inflate(layoutInflater) }
    var viewModel: MechoFoundViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        //viewmodel setup
        // Reuses the flow's shared view model when the type allows it, otherwise creates a new one
        val model: BaseViewModel
        // isAssignableFrom is true only if MechoFoundViewModel extends AddDeviceViewModel, and
        // only then can the shared addBaseViewModel be cast to it.
        if (AddDeviceViewModel::class.java.isAssignableFrom(MechoFoundViewModel::class.java)) {
            val addViewModel = addBaseViewModel
            if (addViewModel != null) {
                model = addViewModel as MechoFoundViewModel
            } else {
                model = ViewModelProvider(this).get(MechoFoundViewModel::class.java)
                baseViewModel = model
                (model as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
            }
        } else {
            model = ViewModelProvider(this).get(MechoFoundViewModel::class.java)
            baseViewModel = model
        }
        viewModel = model as MechoFoundViewModel
        // setupWithIntent may close or finish this screen when the extras are missing or
        // unparsable.
        viewModel?.setupWithIntent(intent = intent, activity = this)
        //setup view
        setupView()
        //register observers
        registerObservers()
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)
        binding.tryAgainButton.setOnClickListener {
            AnalyticsHelper.logTryAgainTapped()
            viewModel?.onTryAgainTapped(activity = this)
        }
        binding.continueButton.setOnClickListener {
            AnalyticsHelper.logContinueTapped()
            viewModel?.onContinueTapped(activity = this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        // If there is no view model, no observer is registered, so the title keeps its layout
        // text.
        val viewModel: MechoFoundViewModel = this.viewModel ?: return
        // The title is rebuilt on each UID emission, with motorUid formatted into the string
        // resource.
        viewModel.motorUidLiveData.observe(this) { motorUid ->
            binding.titleTextView.text = getString(R.string.motor_uid_x_found, motorUid)
        }
    }

    /**
     * super is not called, so back does not close the screen directly; the view model finishes the
     * activity only once the pairing restart succeeds.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logBackTapped(type = AnalyticsEventTypes.BACK_BUTTON)
        viewModel?.onBackPressed(activity = this)
    }

    companion object {
        /**
         * The keys "device_add_flow_data" and "motor_uid" must match the ones
         * MechoFoundViewModel.setupWithIntent reads; flowData travels as a JSON string.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, closeFlowOnBack: Boolean, motorUid: Int): Intent {
            val intent = Intent(context, MechoFoundActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("close_flow_on_back", closeFlowOnBack)
            intent.putExtra("motor_uid", motorUid)
            return intent
        }
    }

}
