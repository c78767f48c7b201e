/*
 * Lets the user review and edit a new bond's name and location during the add-device flow.
 * onCreate inflates the layout, obtains the view model, wires the click listeners and LiveData
 * observers, and only then hands the launching intent to the view model. After that, LiveData
 * updates fill in the banner image, loading dialog, name and location. User edits go the other
 * way: a rename is written to the view and forwarded to the view model, while a location returned
 * from another screen is written only to the view.
 */
package io.brivenia.bondapp.modules.adddevice.addsbb.sbbbondinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySbbBondSetupInfoBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondapp.shared.pokos.DeviceAddFlowData
import kotlin.LazyThreadSafetyMode
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * buildIntent stores the flow data under this key as a JSON string, so any code reading it back
 * must use the same key.
 */
private const val EXTRA_FLOW_DATA = "device_add_flow_data"

class SBBSetupBondInfoActivity : AddDeviceActivity(Screens.SBB_SETUP_BOND_INFO) {

    /**
     * Created on first access, which is the setContentView call in onCreate; NONE mode skips
     * locking, so the binding must only be touched from one thread.
     */
    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySbbBondSetupInfoBinding.inflate(layoutInflater)
    }

    /**
     * Stays null until onCreate assigns it, so every ?. call made before that point does nothing.
     */
    private var viewModel: SBBSetupBondInfoViewModel? = null

    /**
     * Keeps the most recently shown progress dialog so that a later false loading value can
     * dismiss it.
     */
    private var loadingDialog: AlertDialog? = null

    companion object {

        fun buildIntent(context: Context, flowData: DeviceAddFlowData): Intent {
            return Intent(context, SBBSetupBondInfoActivity::class.java).apply {
                putExtra(EXTRA_FLOW_DATA, flowData.toJsonString())
            }
        }
    }

    override var shouldShowExitConfirmation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()
        // Assigned before setupView and registerObservers because both reach the view model
        // through ?. calls that would otherwise be skipped.
        viewModel = getViewModel<SBBSetupBondInfoViewModel>()
        setupView()
        registerObservers()
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate and each return from
        // another screen.
        viewModel?.refreshData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is used only when both codes match and data is present, and a missing
        // location extra leaves the current text unchanged.
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED && data != null) {
            val location = data.getStringExtra("selected_location")
            if (location != null) {
                binding.locationContentTextView.text = location
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.brandAssetsProfileLiveData?.observe(this) {
            // The profile may be null, in which case bannerResource is null as well.
            val bannerResource = it?.bannerResource
            binding.deviceImageView.setImageResource(bannerResource)
        }
        viewModel?.loadingLiveData?.observe(this) {
            // True shows a new progress dialog and stores it, while false dismisses whichever
            // dialog was stored last.
            if (it) {
                loadingDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                    .progressDialog(R.string.loading).show()
            } else {
                loadingDialog?.dismiss()
            }
        }
        viewModel?.currentNameLiveData?.observe(this) {
            binding.deviceNameValueTextView.text = it
        }
        viewModel?.currentLocationLiveData?.observe(this) {
            binding.locationContentTextView.text = it
        }
    }

    // Method to set up the view components
    private fun setupView() {
        title = getString(R.string.about_your_bond)
        setSupportActionBar(binding.toolbar)
        showBackButton()

        this.adjustScrollableViewHeight(binding.appBar, binding.scrollView)

        binding.nameConstraintLayout.setOnClickListener {
            showNameDialog()
        }

        binding.locationConstraintLayout.setOnClickListener {
            AnalyticsHelper.logLocationTapped()
            viewModel?.onLocationFieldClicked(this)
        }
    }

    private fun showNameDialog() {
        // The dialog is pre-filled with the name currently shown, and null or blank input returns
        // early, so both the view and the view model keep the old name.
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme).inputField(
            R.string.rename_your_device,
            binding.deviceNameValueTextView.text?.toString(),
            getString(R.string.name),
            { name: String? ->
                if (name.isNullOrBlank()) return@inputField
                // The view is updated before the view model is told, so the new name shows even
                // when viewModel is null.
                binding.deviceNameValueTextView.text = name
                viewModel?.onDeviceNameChange(name)
            }
        ).setTitle(R.string.device_name).show()
    }
}
