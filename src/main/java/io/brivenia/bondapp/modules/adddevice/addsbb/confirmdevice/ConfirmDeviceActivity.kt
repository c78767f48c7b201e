/*
 * Shows the add-device step where the user confirms a device either with the remote control or by
 * entering a PIN. onCreate inflates the layout, wires both buttons, registers observers and then
 * hands the launching intent to the view model. The title, description and banner image are filled
 * in only when brand assets arrive through LiveData. Each button tap logs an analytics event
 * before delegating the work.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.confirmdevice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityConfirmDeviceBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.extensions.pinCodeDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData

class ConfirmDeviceActivity : AddDeviceActivity(Screens.SBB_CONFIRM_DEVICE) {

    companion object {
        /**
         * Flow data travels as a JSON string under the "device_add_flow_data" extra, and onCreate
         * later passes the whole intent to the view model.
         */
        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            val intent = Intent(context, ConfirmDeviceActivity::class.java)
            intent.putExtra("device_add_flow_data", flowData.toJsonString())
            return intent
        }
    }

    override var shouldShowExitConfirmation = false

    private var pinDialog: AlertDialog? = null
    private var viewModel: ConfirmDeviceViewModel? = null

    /**
     * NONE skips locking, since the binding is first touched in onCreate and then only from UI
     * callbacks.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivityConfirmDeviceBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()

        // The view model must exist before setupView, because the click listeners call into it.
        viewModel = getViewModel<ConfirmDeviceViewModel>()
        setupView()
        // Observers are attached before setupWithIntent, so the screen can react to what the view
        // model publishes from the intent.
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    fun setupView() {
        title = null
        setSupportActionBar(binding.toolbar)
        showBackButton()

        val appBar = binding.appBar
        val scrollView = binding.scrollView
        adjustScrollableViewHeight(appBar, scrollView)

        binding.physicalUnlockButton.setOnClickListener {
            AnalyticsHelper.logUseRemoteControlTapped()
            viewModel?.showAuthScreen(this)
        }

        binding.pinButton.setOnClickListener {
            AnalyticsHelper.logUsePinTapped()
            showPinDialog()
        }
    }

    private fun showPinDialog() {
        // A null pinCode is dropped here, so only a non-null code reaches setPINCode.
        pinDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .pinCodeDialog { pinCode ->
                if (pinCode != null) {
                    viewModel?.setPINCode(pinCode, this)
                }
            }.show()
    }

    override fun registerObservers() {
        super.registerObservers()
        // Runs on every emission, and a null profile still goes on to setImageResource as a null
        // banner.
        viewModel?.brandAssetsProfileLiveData?.observe(this) {
            title = getString(R.string.confirm_device_title)
            binding.bodyTextView.text = getString(R.string.confirm_device_description)
            binding.deviceImageView.setImageResource(it?.bannerResource)
        }
    }
}
