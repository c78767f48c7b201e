/*
 * Runs one step of the add-device flow for a bridge device. It inflates the layout, gets a
 * PopBatteriesViewModel and passes it the launching intent, then wires the buttons and the
 * observers. The view model reads the flow data and publishes a device type and, if present, an
 * assets profile, and the activity shows each as a banner image. Both button taps go to the view
 * model, whose handlers rely on fields that setupWithIntent fills in.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.allenroth.popbatteries

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAllenRothPopBatteriesBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader
import kotlin.LazyThreadSafetyMode

class PopBatteriesActivity: AddDeviceActivity(Screens.ALLEN_ROTH_POP_BATTERIES), DashboardClickListener {

    /**
     * Lazy without locking, since the binding is read only from onCreate, LiveData observers and
     * click listeners, all of which run on the main thread.
     */
    private val binding:ActivityAllenRothPopBatteriesBinding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityAllenRothPopBatteriesBinding.inflate(layoutInflater)
    }

    /**
     * Assigned in onCreate, and every use goes through ?., so nothing happens if it is still null.
     */
    var viewModel:PopBatteriesViewModel? =null

    companion object {
        /**
         * Flow data travels as a JSON string under device_add_flow_data, the same key the view
         * model reads back in setupWithIntent.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData, closeFlowOnBack: Boolean): Intent {
            val intent = Intent(context, PopBatteriesActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            intent.putExtra("close_flow_on_back", closeFlowOnBack)
            return intent
        }
    }

    // LifeCycle functions ------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is attached before setupView so the toolbar and buttons are in the view
        // hierarchy when they are configured.
        setContentView(binding.root)
        viewModel = getViewModel<PopBatteriesViewModel>()
        // Values set here still reach the observers registered below, because LiveData delivers
        // its latest value to an observer once it becomes active.
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    override fun registerObservers() {
        super.registerObservers()
        // Both observers write the same image view: the type banner is set first, then the profile
        // banner, when one arrives, is loaded over it with a placeholder drawable as fallback.
        viewModel?.deviceTypeLiveData?.observe(this) { deviceType ->
            binding.deviceImageView.setImageResource(deviceType.bannerImageResource)
        }
        viewModel?.deviceAssetsProfileLiveData?.observe(this) { profile ->
            ImageLoader.loadImage(binding.deviceImageView, profile.images?.banner?.asImageLoadable(), R.drawable.banner_device_placeholder)
        }
    }

    // Helper functions ---------------------------------------------------------------------------

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)
        // The activity itself is passed so the view model can start the next screen for a result.
        binding.pairingPositiveButton.setOnClickListener {
            viewModel?.stepCompletedTapped(activity = this)
        }
        binding.pairingHelpButton.setOnClickListener {
            viewModel?.helpTapped(context = this)
        }

    }
}
