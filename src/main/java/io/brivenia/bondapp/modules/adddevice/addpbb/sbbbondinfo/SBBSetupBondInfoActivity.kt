/*
 * Shows a setup screen where the user names a Bond and picks its location, backed by
 * SBBSetupBondInfoViewModel. onCreate builds the view, registers the LiveData observers and then
 * passes the launch intent to the view model. Each onResume asks the view model to reload the
 * current name and location. A name typed into the dialog is shown at once and then sent to the
 * view model. The location is picked in a separate screen that the view model starts, and its
 * result is written straight into the location text here.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.sbbbondinfo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivitySbbBondSetupInfoBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.inputField
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondapp.shared.extensions.bannerResource
import io.brivenia.bondapp.shared.constants.RequestCodes
import io.brivenia.bondapp.shared.constants.ResultCodes

/**
 * Activity that lets the user set the Bond's name and location.
 */
class SBBSetupBondInfoActivity : AddDeviceActivity(Screens.SBB_SETUP_BOND_INFO) {

    private var viewModel: SBBSetupBondInfoViewModel? = null

    private var loadingDialog: AlertDialog? = null

    override var shouldShowExitConfirmation: Boolean = false

    override var showBackAsClose: Boolean = false

    private val binding by lazy(LazyThreadSafetyMode.NONE) {
        ActivitySbbBondSetupInfoBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()
        // The same instance is stored as baseViewModel, for the base activity's use, and in
        // viewModel, for this screen's own calls.
        val model = ViewModelProvider(this)[SBBSetupBondInfoViewModel::class.java]
        baseViewModel = model
        viewModel = model
        setupView()
        registerObservers()
        // This must run in onCreate, before the first onResume, because the view model skips
        // fetching until this call has read the bond ID from the intent.
        viewModel?.setupWithIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the screen, including the return from the location
        // selector, so the name and location are reloaded from the device shadow.
        viewModel?.refreshData()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the location selector started by the view model
        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == ResultCodes.LOCATION_SELECTED) {
            // If the extra is missing, the current location text stays as it is.
            data?.getStringExtra("selected_location")?.also {
                binding.locationContentTextView.text = it
            }
        }
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.apply {

            brandAssetsProfileLiveData.observe(this@SBBSetupBondInfoActivity) { brandAssetsProfile ->
                binding.deviceImageView.setImageResource(brandAssetsProfile?.bannerResource)
            }

            loadingLiveData.observe(this@SBBSetupBondInfoActivity) { loading ->
                if (loading) {
                    // A new dialog is built each time loading turns true. loadingDialog keeps only
                    // the latest one, and that is the dialog dismissed when loading turns false.
                    loadingDialog = AlertDialog.Builder(
                        this@SBBSetupBondInfoActivity,
                        R.style.CustomDialogTheme
                    )
                        .progressDialog(io.brivenia.bondapp.R.string.loading).show()
                } else {
                    loadingDialog?.dismiss()
                }
            }

            currentNameLiveData.observe(this@SBBSetupBondInfoActivity) { currentName ->
                binding.deviceNameValueTextView.text = currentName
            }

            currentLocationLiveData.observe(this@SBBSetupBondInfoActivity) { currentLocation ->
                binding.locationContentTextView.text = currentLocation
            }
        }
    }

    private fun setupView() {
        title = getString(io.brivenia.bondapp.R.string.about_your_bond)
        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(
            appBarLayout = binding.appBar,
            scrollableView = binding.scrollView
        )

        binding.nameConstraintLayout.setOnClickListener {
            showNameDialog()
        }

        binding.locationConstraintLayout.setOnClickListener {
            AnalyticsHelper.logLocationTapped()
            // The view model starts the location selector from this activity, so its result comes
            // back to onActivityResult above.
            viewModel?.onLocationFieldClicked(this)
        }
    }

    /**
     * The dialog starts with the name currently shown and ignores null or blank input. Otherwise
     * the label changes before the rename request is sent, so a failed request leaves the label
     * showing the new name until the view model's failure path reloads the stored one.
     */
    private fun showNameDialog() {
        MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .inputField(
                messageRes = R.string.rename_your_device,
                defaultText = binding.deviceNameValueTextView.text?.toString(),
                hint = getString(R.string.name),
                positiveCallback = {
                    if (!it.isNullOrBlank()) {
                        binding.deviceNameValueTextView.text = it
                        viewModel?.onDeviceNameChange(it)
                    }
                }
            ).setTitle(R.string.device_name).show()
    }

    companion object {

        /**
         * The bond ID is put under "bond_id". The profile is put under
         * "embedded_brand_assets_profile" only when it is non-null. These keys must match the ones
         * read in SBBSetupBondInfoViewModel.setupWithIntent.
         */
        fun buildIntent(
            context: Context,
            bondID: String,
            brandAssetsProfile: EmbeddedBrandAssetsProfile?,
        ): Intent {
            val intent = Intent(context, SBBSetupBondInfoActivity::class.java)
            intent.putExtra("bond_id", bondID)
            brandAssetsProfile?.also { profile ->
                intent.putExtra("embedded_brand_assets_profile", profile)
            }
            return intent
        }
    }
}
