/*
 * Runs one add-device pairing screen: it shows a device banner, lets the user confirm the step or
 * retry, and shows a dialog when pairing times out. onCreate gets the view model, passes it the
 * launching intent, wires the buttons and then attaches LiveData observers. Resume and pause are
 * forwarded to the view model. buildIntent packs the flow data for launching this screen.
 */
package io.brivenia.bondapp.modules.adddevice.addbridgedevice.allenroth.putbatteriesback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityAllenRothPutBatteriesBackBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceViewModel
import io.brivenia.bondapp.modules.dashboard.DashboardClickListener
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.asImageLoadable
import io.brivenia.bondapp.shared.extensions.bannerImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import io.brivenia.bondcommons.helpers.ImageLoader
import kotlin.LazyThreadSafetyMode

class PutBatteriesBackActivity : AddDeviceActivity(Screens.ALLEN_ROTH_PUT_BATTERIES_BACK), DashboardClickListener {

    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityAllenRothPutBatteriesBackBinding.inflate(layoutInflater)
    }

    var viewModel: PutBatteriesBackViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Must run before the calls below, which use safe calls and would quietly do nothing while
        // viewModel is null.
        viewModel = initializeViewModel()
        viewModel?.setupWithIntent(intent, this)
        setupView()
        registerObservers()
    }

    override fun onResume() {
        super.onResume()
        viewModel?.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel?.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A canceled result from any request closes this screen without reaching the base handler;
        // every other result goes to super.
        if (resultCode == RESULT_CANCELED) {
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun registerObservers() {
        super.registerObservers()

        // Both this observer and the assets-profile one write the same image view, so whichever
        // emits later decides the banner shown.
        viewModel?.deviceTypeLiveData?.observe(this) {
            binding.deviceImageView.setImageResource(it.bannerImageResource)
        }

        viewModel?.deviceAssetsProfileLiveData?.observe(this) {
            ImageLoader.loadImage(
                binding.deviceImageView,
                it.images?.banner?.asImageLoadable(),
                R.drawable.banner_device_placeholder
            )
        }

        viewModel?.timeoutDialogLiveData?.observe(this) {
            // Only a true value opens the dialog; false emissions are ignored.
            if (it) {
                showTimeoutDialog()
            }
        }
    }

    private fun setupView() {
        setSupportActionBar(binding.toolbar)
        showBackButton()
        adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.pairingPositiveButton.setOnClickListener {
            viewModel?.stepCompletedTapped(this)
        }

        binding.retryButton.setOnClickListener {
            viewModel?.onRetryTapped(this)
        }
    }

    private fun showTimeoutDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .setTitle(R.string.pairing_timed_out)
            .setMessage(R.string.please_restart_the_pairing_process)
            .setPositiveButton(R.string.ok) { _, _ ->
                AnalyticsHelper.logOKTapped()
                // Confirming logs the tap and then leaves this step the same way a back press
                // does.
                onBackPressed()
            }
            .show()
    }

    // Reuses the shared add-device view model when present, otherwise creates one for this screen.
    @Suppress("UNCHECKED_CAST")
    private fun initializeViewModel(): PutBatteriesBackViewModel {
        // The check depends only on the two classes, so it always takes the same branch. In the
        // first branch, an existing addBaseViewModel is cast and returned straight out of the
        // function. Otherwise a new model is created, stored as addBaseViewModel and given the
        // intent for base setup.
        return if (AddDeviceViewModel::class.java.isAssignableFrom(PutBatteriesBackViewModel::class.java)) {
            addBaseViewModel?.let {
                return it as PutBatteriesBackViewModel
            } ?: run {
                val actualViewModel = createViewModel()
                (actualViewModel as? AddDeviceViewModel)?.let {
                    addBaseViewModel = it
                    addBaseViewModel?.baseSetupWithIntent(intent)
                }
                actualViewModel
            }
        } else {
            createViewModel()
        }
    }

    private fun createViewModel(): PutBatteriesBackViewModel {
        // Scoped to this activity, so the same instance is returned after a configuration change;
        // it is also kept as baseViewModel.
        val model = ViewModelProvider(this).get(PutBatteriesBackViewModel::class.java)
        baseViewModel = model
        return model
    }

    companion object {
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent =
            Intent(context, PutBatteriesBackActivity::class.java).apply {
                // The flow data is sent as a JSON string, so the receiving side must read this
                // same extra key.
                putExtra("device_add_flow_data", flowData.toJsonString())
            }
    }
}
