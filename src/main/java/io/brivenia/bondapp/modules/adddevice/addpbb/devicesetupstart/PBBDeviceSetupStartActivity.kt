/*
 * Shows the opening screen of PBB device setup: it displays the brand name and logo and routes the
 * next and cancel buttons to its view model. onCreate builds the views, registers observers and
 * only then passes the intent to the view model, so the observers already exist when values are
 * posted. A loading flag shows or dismisses a progress dialog. The authentication result chooses
 * between the test device screen and the confirm device screen. Other screens start it through
 * buildIntent, which packs the bond ID, the optional profile and an AP connection flag.
 */
package io.brivenia.bondapp.modules.adddevice.addpbb.devicesetupstart

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import io.brivenia.bondapp.R
import io.brivenia.bondapp.databinding.ActivityPbbSetupStartBinding
import io.brivenia.bondapp.modules.adddevice.addcommons.AddDeviceActivity
import io.brivenia.bondapp.modules.base.BaseViewModel
import io.brivenia.bondapp.shared.analytics.AnalyticsHelper
import io.brivenia.bondapp.shared.enums.Screens
import io.brivenia.bondapp.shared.extensions.progressDialog
import io.brivenia.bondapp.shared.extensions.setImageResource
import io.brivenia.bondcommons.pokos.EmbeddedBrandAssetsProfile
import io.brivenia.bondapp.shared.extensions.logoResource
import kotlin.LazyThreadSafetyMode

class PBBDeviceSetupStartActivity : AddDeviceActivity(Screens.PBB_SETUP_START) {

    /* Properties */
    override var shouldShowExitConfirmation = false

    /* Views and binding */
    private val binding: ActivityPbbSetupStartBinding by lazy(LazyThreadSafetyMode.NONE) {
        // No locking is used; the binding is read from onCreate, click listeners and observers on
        // the main thread.
        ActivityPbbSetupStartBinding.inflate(layoutInflater)
    }

    /* Others */
    private var loadingDialog: AlertDialog? = null
    /**
     * Null until onCreate, so every use goes through a safe call.
     */
    private var viewModel: PBBDeviceSetupStartViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setFullScreen()

        // The same instance fills baseViewModel for shared base behaviour and the typed field; the
        // cast matches the class requested from the provider.
        val model: BaseViewModel = ViewModelProvider(this).get(PBBDeviceSetupStartViewModel::class.java)
        baseViewModel = model
        viewModel = model as PBBDeviceSetupStartViewModel

        setupView()
        registerObservers()
        // Must follow registerObservers so the profile posted by setupWithIntent reaches the title
        // and logo observer.
        viewModel?.setupWithIntent(intent)
    }

    /**
     * super is not called, so back always asks for exit confirmation instead of closing the
     * screen.
     */
    override fun onBackPressed() {
        AnalyticsHelper.logCloseTapped()
        showExitFlowDialog()
    }

    private fun setupView() {
        title = null
        setSupportActionBar(binding.toolbar)
        showBackButton()
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black)

        binding.nextButton.setOnClickListener {
            AnalyticsHelper.logNextTapped()
            viewModel?.authenticateDevice(this)
        }

        binding.cancelButton.setOnClickListener {
            AnalyticsHelper.logCancelSetupTapped()
            viewModel?.cancelSetup(this)
        }
    }

    override fun registerObservers() {
        super.registerObservers()

        viewModel?.brandAssetsProfileLiveData?.observe(this) { brandAssetsProfile ->
            binding.run {
                // A null profile sets the text to null, which leaves the title blank, and passes a
                // null logo resource.
                titleTextView.text = brandAssetsProfile?.displayName
                manufacturerImageView.setImageResource(brandAssetsProfile?.logoResource)
            }
        }

        viewModel?.showLoadingLiveData?.observe(this) { showLoading ->
            if (showLoading) {
                loadingDialog = AlertDialog.Builder(this, R.style.CustomDialogTheme)
                    .progressDialog(R.string.loading)
                    .show()
            } else {
                // Does nothing if no dialog has been shown yet.
                loadingDialog?.dismiss()
            }
        }

        // true opens the test device screen; false opens the confirm device screen.
        viewModel?.deviceAuthenticatedLiveData?.observe(this) { deviceAuthenticated ->
            if (deviceAuthenticated) {
                viewModel?.showTestDeviceScreen(this)
            } else {
                viewModel?.showConfirmDeviceScreen(this)
            }
        }
    }

    companion object {
        fun buildIntent(
            context: Context,
            bondID: String,
            brandAssetsProfile: EmbeddedBrandAssetsProfile?,
            requiresAPConnection: Boolean = true
        ): Intent {
            val intent = Intent(context, PBBDeviceSetupStartActivity::class.java).apply {
                putExtra("bond_id", bondID)
                // When no profile is given the extra is left out, so the receiver reads null for
                // it.
                brandAssetsProfile?.let { putExtra("embedded_brand_assets_profile", it) }
                // Defaults to true unless the caller passes false.
                putExtra("requires_ap_connection", requiresAPConnection)
            }
            return intent
        }
    }
}
