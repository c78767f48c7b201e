/*
 * Shows the screen that ends the add-device flow and lets the user finish or start adding another
 * device. onCreate gets the view model, hands it the launching intent, wires the two buttons and
 * then subscribes to its LiveData. The observers open the Firefly pairing upsell, load the banner
 * image, set the body text and show or hide the add-another button. Callers build the launching
 * intent with buildIntent, which stores the flow data as a JSON string extra.
 */
package io.brivenia.bondapp.modules.adddevice.addcommons.setupcomplete

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySetupCompleteBinding
import io.brivenia.bondapp.modules.adddevice.addfirefly.pairingupsell.FireflyPairingUpsellActivity
import io.brivenia.bondapp.modules.base.BaseActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.FitType
import io.brivenia.bondcommons.helpers.ImageLoader

class SetupCompleteActivity : BaseActivity(Screens.SETUP_COMPLETE) {

    /**
     * Unsynchronized lazy is enough because the binding is only touched from activity callbacks
     * and click listeners; the first access is setContentView in onCreate.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySetupCompleteBinding.inflate(layoutInflater)
    }

    /**
     * Stays null until onCreate assigns it, so the safe calls below do nothing before then.
     */
    private var viewModel: SetupCompleteViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        AnalyticsHelper.currentScreen = analyticsName
        val model = ViewModelProvider(this).get(SetupCompleteViewModel::class.java)
        // The same instance is also given to the base class as baseViewModel.
        baseViewModel = model
        viewModel = model
        // The intent is handed over before the view and observers are wired.
        viewModel?.setupWithIntent(intent)
        setupView()
        registerObservers()
    }

    private fun setupView() {
        // Lay the content out behind the status bar
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )

        with(binding) {
            doneButton.setOnClickListener {
                AnalyticsHelper.logDoneTapped()
                viewModel?.onDoneClicked(this@SetupCompleteActivity)
            }
            addAnotherButton.setOnClickListener {
                AnalyticsHelper.logAddAnotherDeviceTapped()
                viewModel?.onAddAnotherClicked(this@SetupCompleteActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.presentFireflyPairingUpsellLiveData?.observe(this) {
            if (it != null) {
                // After the upsell starts, onPairingUpsellPresented reports it to the view model;
                // null values launch nothing.
                startActivity(FireflyPairingUpsellActivity.buildIntent(this@SetupCompleteActivity))
                viewModel?.onPairingUpsellPresented()
            }
        }
        viewModel?.bannerImageLiveData?.observe(this) {
            if (it != null) {
                ImageLoader.loadImage(
                    binding.bannerImageView,
                    it,
                    R.drawable.banner_setup_success,
                    FitType.BOTTOM_CROP
                )
            }
        }
        viewModel?.messageLiveData?.observe(this) {
            binding.bodyTextView.text = it
        }
        viewModel?.showAddAnotherLiveData?.observe(this) {
            // GONE rather than INVISIBLE, so a hidden button takes no layout space.
            binding.addAnotherButton.visibility = if (it) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent =
            Intent(context, SetupCompleteActivity::class.java).apply {
                // The extra key must match whatever reads the flow data back from this intent.
                putExtra("device_add_flow_data", flowData.toJsonString())
            }
    }
}
