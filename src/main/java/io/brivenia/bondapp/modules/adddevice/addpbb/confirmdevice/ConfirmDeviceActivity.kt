/*
 * Screen where the user chooses how to confirm a device. The remote-control button hands off to
 * the view model's showAuthScreen, and the PIN button opens a PIN dialog whose entered code goes
 * to setPINCode. onCreate sets the layout, registers the view model as baseViewModel, wires the
 * views and observers, and then passes the launching intent to the view model. The brand-profile
 * observer fills the title, description and banner image. buildIntent writes the same "bond_id"
 * and "embedded_brand_assets_profile" extra keys that AuthConnectionViewModel.setupWithIntent
 * reads.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.confirmdevice

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityConfirmDeviceBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.adjustScrollableViewHeight
import io.brivenia.bondapp.shared.extensions.pinCodeDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondapp.shared.extensions.bannerResource

class ConfirmDeviceActivity : AddDeviceActivity(Screens.PBB_CONFIRM_DEVICE) {

    /**
     * Overrides
     */
    override var shouldShowExitConfirmation = false

    /**
     * Class properties
     */
    private val binding: ActivityConfirmDeviceBinding by lazy(LazyThreadSafetyMode.NONE) {
        // LazyThreadSafetyMode.NONE skips synchronization, and the binding is only touched from
        // lifecycle and click callbacks here.
        ActivityConfirmDeviceBinding.inflate(layoutInflater)
    }

    private var viewModel: ConfirmDeviceViewModel? = null
    private var pinDialog: androidx.appcompat.app.AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()

        // `ViewModel`
        viewModel =
            ViewModelProvider(this)[ConfirmDeviceViewModel::class.java].apply {
                // Registered as the base view model before setupView and registerObservers run.
                baseViewModel = this
            }

        // Setups
        setupView()
        registerObservers()

        // Data
        viewModel?.setupWithIntent(intent)
    }

    fun setupView() {
        // Clears the default title, and the brand-profile observer sets the real one later.
        setTitle(null)
        setSupportActionBar(binding.toolbar)
        showBackButton()

        adjustScrollableViewHeight(
            binding.appBar,
            binding.scrollView
        )

        // Buttons listeners
        binding.remoteButton.setOnClickListener {
            // Each tap is logged before handing off, so repeated taps log repeatedly.
            AnalyticsHelper.logUseRemoteControlTapped()
            viewModel?.showAuthScreen(this)
        }
        binding.pinButton.setOnClickListener {
            AnalyticsHelper.logUsePinTapped()
            showPinDialog()
        }
    }

    private fun showPinDialog() {
        // Keeps a reference to the dialog that is shown, and each tap replaces it with a new one.
        pinDialog = MaterialAlertDialogBuilder(this, R.style.CustomDialogTheme)
            .pinCodeDialog { pin ->
                pin?.let {
                    // A null PIN is ignored, and only a non-null code is forwarded together with
                    // this activity.
                    viewModel?.setPINCode(pin, this)
                }
            }
            .show()
    }

    override fun registerObservers() {
        super.registerObservers()
        viewModel?.brandAssetsProfileLiveData?.observe(this) {
            title = getString(R.string.confirm_device_title)
            binding.bodyTextView.text = getString(R.string.confirm_device_description)
            // The banner comes from the profile, and a null profile passes a null resource to the
            // setImageResource extension.
            binding.deviceImageView.setImageResource(it?.bannerResource)
        }
    }

    // region Companion Object

    companion object {

        fun buildIntent(
            context: Context,
            bondID: String?,
            brandAssetsProfile: EmbeddedBrandAssetsProfile?
        ): Intent {
            val intent = Intent(context, ConfirmDeviceActivity::class.java)
            // A null bondID is still stored, so the receiving screen sees a missing ID rather than
            // none of the extras.
            intent.putExtra("bond_id", bondID)
            intent.putExtra("embedded_brand_assets_profile", brandAssetsProfile)
            return intent
        }
    }

    // endregion
}
